/*
 * Contract for objects that expose a single Attachment through getAttachment.
 */
package galnofen.android;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface AttachmentSupport {
    public Attachment getAttachment();
}
