/*
 * Plain holder for one chat message: room, sender, text, type, sequence numbers and optional file
 * and thumbnail details, with attachments and unread ids kept as raw JSON arrays. Strings default
 * to empty and numbers to zero, except that userName, attachments and unreadIds start null and
 * msgStatus starts at 1.
 */
package app.chat2;

import org.json.JSONArray;

public class TalkMessage {
    public String   roomId = "";
    public String   msg = "";
    public String   userId = "";
    public String userName;
    public String   regDate = "";
    public String   type = "";
    public long msgSeq = 0;
    public long maxSeq = 0;

    public long fileSize = 0;
    public String   fileUrl = "";
    public String   thumbnailUrl = "";
    public int thumbnailCx = 0;
    public int thumbnailCy = 0;

    public JSONArray attachments;
    /**
     * Encoded ids of the members who have not read this message yet, as the chat socket sends
     * them; null when the message did not come from the socket.
     */
    public JSONArray unreadIds;
    public String fileLimitDate		= "";

    public String compId = "";

    public int msgStatus = 1;

    public long maxSeqPrint = 0;

    // toString 메소드
    @Override
    public String toString() {
        // Leaves out attachments and unreadIds, so log output shows no attachment or unread-member
        // data.
        return "TalkMessage{room_id='" + roomId + '\'' +
                ", max_seq=" + maxSeq +
                ", msg='" + msg + '\'' +
                ", user_id='" + userId + '\'' +
                ", reg_date='" + regDate + '\'' +
                ", type='" + type + '\'' +
                ", msg_seq=" + msgSeq +
                ", user_name='" + userName + '\'' +
                ", file_size=" + fileSize +
                ", file_url='" + fileUrl + '\'' +
                ", thumbnail_url='" + thumbnailUrl + '\'' +
                ", thumbnail_cx=" + thumbnailCx +
                ", thumbnail_cy=" + thumbnailCy +
                ", file_limit_date='" + fileLimitDate + '\'' +
                ", comp_id='" + compId + '\'' +
                ", msg_status=" + msgStatus +
                ", max_seq_print=" + maxSeqPrint +
                '}';
    }
}
