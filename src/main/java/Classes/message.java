/*
 * Plain data holder for one message, with its code, title, text and date as public strings set by
 * the constructor.
 */
package Classes;

public class message {
    public String code;
    public String title;
    public String message;
    public String messagedate;

    public message(String code,String title,String message,String messagedate)
    {
        this.code = code;
        this.title = title;
        this.message = message;
        this.messagedate = messagedate;
    }
}
