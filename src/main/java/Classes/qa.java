/*
 * Plain data holder for one question-and-answer entry, with its code, question, response and date
 * as public strings.
 */
package Classes;

public class qa {
    public String code;
    public String question;
    public String response;
    public String questionDate;
    public qa(String code,String question,String response,String questionDate)
    {
        this.code = code;
        this.question = question;
        this.response = response;
        this.questionDate = questionDate;
    }
}
