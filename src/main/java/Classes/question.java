/*
 * Plain data holder for one question with its response and date; it has the same fields as qa but
 * is rendered by questionadabtor.
 */
package Classes;

public class question {
    public String code;
    public String question;
    public String response;
    public String questionDate;
    public question(String code,String question,String response,String questionDate)
    {
        this.code = code;
        this.question = question;
        this.response = response;
        this.questionDate = questionDate;
    }
}
