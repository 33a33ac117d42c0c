/*
 * Wraps one received message held as JSON, keeping the raw JSON string as its only serialized
 * state while the parsed object and attachment are transient and rebuilt lazily. Every accessor
 * reads a fixed key from getData(), so the first accessor after the string constructor or after
 * deserialization does the parsing. Equality and hash code depend only on the "id" field.
 */
package galnofen.android.message;

import java.io.Serializable;
import java.util.Date;

import galnofen.android.Attachment;
import galnofen.android.AttachmentSupport;
import galnofen.android.CargoSupport;
import galnofen.android.core.Structure;
import galnofen.android.core.messages.MessageType;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for message(event and user message).
 */
@AsurClass
public class Message implements Serializable, AttachmentSupport, CargoSupport {

    private static final Logger logger = new Logger(Message.class);
    /**
     * Cached by the first getAttachment call; being transient, it is null again after
     * deserialization and rebuilt on demand.
     */
    protected transient Attachment attachment;
    /**
     * The only non-transient content field, so after Java deserialization the message survives
     * only through this string.
     */
    protected String rawData;
    /**
     * Parsed from rawData on first use by getData; null until then when built from a string.
     */
    protected transient JSONObject data;

    /**
     * The JSON must be non-null, since toString is called on it at once to fill rawData.
     */
    public Message(JSONObject data) {
        this.data = data;
        rawData = data.toString();
    }

    /**
     * Parsing is deferred until the first accessor call.
     */
    public Message(String rawData) {
        this.rawData = rawData;
    }

    protected JSONObject getData() {
        // Parses at most once on success; if rawData is not valid JSON the error is logged, data
        // stays null, and the next call tries parsing again.
        if (data == null && rawData != null) {
            try {
                data = new JSONObject(rawData);
            } catch (JSONException e) {
                logger.e(e);
            }
        }
        return data;
    }

    /**
     * Get the source of the event/message.
     *
     * @return source string
     */
    public String getSource() {
        return JsonHelper.traverse(getData(), new String[]{"src"}).asString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject getCargo() {
        // The "body" object is handed to Structure.parseCargo to become the cargo.
        return Structure.parseCargo(JsonHelper.traverse(getData(), new String[]{"body"}).asJSONObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Attachment getAttachment() {
        if (attachment == null) {
            // Parsed from the whole message data; a null result is not cached, so parsing repeats
            // on each call.
            attachment = Structure.parseAttachment(getData(), null);
        }
        return attachment;
    }

    @Override
    public String toString() {
        // Prints "hasCargo" only when the parsed cargo is non-null and has at least one key;
        // getCargo may run twice here.
        return String.format("src: %s %s", new Object[]{getSource(), (getCargo() == null || getCargo().length() <= 0) ? "noCargo" : "hasCargo"});
    }

    /**
     * Get message created time.
     *
     * @return create timestamp
     */
    public Date getCreateDate() {
        // A missing "creats" value falls back to 0, giving a Date at the epoch.
        Long createTS = JsonHelper.traverse(getData(), new String[]{"creats"}).asLong(Long.valueOf(0));
        return new Date(createTS.longValue());
    }

    /**
     * Get message expire time.
     *
     * @return expire timestamp
     */
    public Date getExpireDate() {
        // Same fallback as the create date: a missing "expts" gives the epoch.
        Long expireTS = JsonHelper.traverse(getData(), new String[]{"expts"}).asLong(Long.valueOf(0));
        return new Date(expireTS.longValue());
    }

    /**
     * Get message type.
     *
     * @return message type
     * @see galnofen.android.core.messages.MessageType
     */
    public MessageType getMsgType() {
        // A missing "ty" passes an empty string to MessageType.getType.
        String type = JsonHelper.traverse(getData(), new String[]{"ty"}).asString("");
        return MessageType.getType(type);
    }

    /**
     * Get message id.
     *
     * @return message id
     */
    public String getMsgId() {
        return JsonHelper.traverse(getData(), new String[]{"id"}).asString();
    }

    /**
     * Override equals method.
     *
     * @param o an {@link galnofen.android.message.Message} instance
     * @return true if equal
     */
    @Override
    public boolean equals(Object o) {
        // Same instance is equal; a different runtime class is never equal, so a TextMessage and a
        // Message with the same id differ; otherwise ids must match, and two missing ids count as
        // equal.
        boolean equal = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                equal = false;
            } else {
                Message message = (Message) o;
                if (getMsgId() != null) {
                    if (!getMsgId().equals(message.getMsgId())) {
                        equal = false;
                    }
                } else if (message.getMsgId() != null) {
                    equal = false;
                }
            }
        }
        return equal;
    }

    /**
     * Override hashCode method.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        // Matches equals: built from the id alone, 0 when there is no id.
        return getMsgId() != null ? getMsgId().hashCode() : 0;
    }
}
