/*
 * Holds one forum conversation with its id, title, date, author and participants, all as public
 * fields.
 */
package app.data.forum;

import java.util.Date;
import java.util.Map;

public class Conversation {
    public String id;
    public String title;
    /** The key of the author's entry in participants. */
    public String author;
    public Date date;
    /** Participant key to the server's struct: "username" (base64 bytes), "icon_url". */
    public Map<String, Object> participants;
}
