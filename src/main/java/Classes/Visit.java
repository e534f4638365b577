/*
 * Plain data holder for one visit, with its code, date, time and patient name all kept as public
 * strings.
 */
package Classes;

public class Visit {
    public String code;
    public String visitdate;
    public String visittime;
    public String patientname;

    public Visit(String code,String visitdate,String visittime,String patientname) {
        this.code = code;
        this.visitdate = visitdate;
        this.visittime = visittime;
        this.patientname = patientname;
    }
}
