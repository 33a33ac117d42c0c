/*
 * A Channel that holds only the string id given at construction, which getChannelId returns.
 */
package galnofen.android.core.callback;

public class BasicChannel implements Channel{
	
	String channelId = null;
	
	public BasicChannel(String channelId, Integer[] signalCodes) {
		this.channelId = channelId;
	}
	
    public String getChannelId() {
        return channelId;
    }
	
}
