/*
 * Models one row of a client's message list. Plain fields are filled by callers, and the stored
 * MessageSynchEntity is loaded lazily by messageId from MessageDA and cached in messageEntity. The
 * full text is derived from that entity and cached until setMessage replaces it. isSent and
 * isMissed deliberately reload the entity, so their status checks see current data.
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.MessageDA;

import java.util.ArrayList;
import java.util.List;

public class ClientMessageInfo {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_FUTURE_BOOKING_NOTIFICATION = 1;
    /**
     * Values for type; TYPE_DEFAULT is used unless the type-taking constructor sets another.
     */
    public static final int TYPE_FUTURE_DATE_NOTIFICATION = 2;

    public String messageId;
    public String clientId;
    public String messageText;
    private String fullText;
    public String infoText;
    public long time;
    public boolean isIncoming;
    public String clientName;
    public String clientPhone;
    public Integer unreadCount = null;
    public int clientPrefPipe;
    public int packId;
    public String entityId;
    public int type = TYPE_DEFAULT;
    public int errorCode;
    public String sendInfo;

    private int status;

    public ClientMessageInfo(int type) {
        this.type = type;
    }

    public ClientMessageInfo() {

    }


    /**
     * A failed or finally failed status counts as an error.
     */
    public boolean hasError(){
        return status == MessageSynchEntity.STATUS_FAILED_FINAL || status == MessageSynchEntity.STATUS_FAILED;
    }
    public boolean hasInfo(){
        // Info is shown only when the stored send info contains the "changePipe:" marker.
        MessageSynchEntity message = getMessage();
        if (message == null)return false;
        return !TextUtils.isEmpty(message.mSendInfo) && message.mSendInfo.contains("changePipe:");
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public MessageSynchEntity messageEntity;

    public MessageSynchEntity getMessage() {
        // Cached once found; a null lookup is retried on the next call.
        if (messageEntity == null)
            messageEntity = MessageDA.getInstance().getById(messageId);
        return messageEntity;
    }

    public void setMessage(MessageSynchEntity messageEntity){
        this.messageEntity = messageEntity;
        // Clearing fullText makes getFullMessageText rebuild it from the new entity.
        this.fullText = null;
    }


    public String getFullMessageText() {
        if (fullText == null) {
            MessageSynchEntity msg = getMessage();
            // Falls back to messageText when no stored message exists. The result is cached, so
            // later edits to messageText are ignored until setMessage runs.
            fullText = msg != null ? msg.getFullText(true) : messageText;
        }
        return fullText;
    }

    public ClientSynchEntity getClient() {
        // Not cached, so each call queries ClientsDA again.
        return ClientsDA.getInstance().getClientById(clientId);
    }

    public boolean isSent(){
        // The cache is dropped on purpose so the status is reloaded on every call. Sent means
        // status ≥ STATUS_MINIMAL_SENT, not failed, and not missed.
        messageEntity = null;
        messageEntity = getMessage();
        return messageEntity != null && messageEntity.status >= MessageSynchEntity.STATUS_MINIMAL_SENT && !messageEntity.isFailed() && messageEntity.status != MessageSynchEntity.STATUS_FAILED_MISSED;
    }

    public boolean isMissed(){
        if (isSent()) return false;
        // isSent has just reloaded the entity, so this returns it without another query. A message
        // counts as missed when its status is STATUS_FAILED_MISSED, or when expireAt is set and
        // expireAt * 10000 is earlier than now.
        messageEntity = getMessage();
        return messageEntity != null && (messageEntity.status == MessageSynchEntity.STATUS_FAILED_MISSED ||
                (messageEntity.expireAt > 0 && messageEntity.expireAt * 10000L < System.currentTimeMillis()));
    }

    public List<String> getSentPipeNames() {
        MessageSynchEntity msg = getMessage();
        // Returns an empty list, never null, when no stored message exists.
        if (msg == null)return new ArrayList<>();
        return msg.getSentByChannelStrings();
    }
}
