/*
 * Plain data holder for one user message, with its id, description text and date as public
 * strings.
 */
package Classes;

public class usermessage {
    public String id;
    public String description;
    public String messagedate;

    public usermessage(String id,String description,String messagedate)
    {
        this.id = id;
        this.description = description;
        this.messagedate = messagedate;
    }
}
