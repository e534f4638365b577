/*
 * Plain data holder for one chat entry; every field, including both ids, is a string, so
 * chatadabtor parses recieverid as an integer when it renders the row.
 */
package Classes;

public class chat {
    public String id;
    public String description;
    public String type;
    public String recieverid;
    public String senderid;
    public String chatdate;

    public chat(String id,String description,String type,String recieverid,String senderid,String chatdate) {
        this.id = id;
        this.description = description;
        this.type = type;
        this.recieverid = recieverid;
        this.senderid = senderid;
        this.chatdate = chatdate;
    }
}
