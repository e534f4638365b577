/*
 * Plain data holder for one patient; fileno is the only numeric field, while code and nationalcode
 * are kept as strings.
 */
package Classes;

public class patient {
    public String code;
    public int fileno;
    public String fname;
    public String lname;
    public String nationalcode;

    public patient(String code,int fileno,String fname,String lname,String nationalcode)
    {
        this.code = code;
        this.fileno = fileno;
        this.fname = fname;
        this.lname = lname;
        this.nationalcode = nationalcode;
    }
}
