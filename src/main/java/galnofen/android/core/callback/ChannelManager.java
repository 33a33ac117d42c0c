/*
 * Hands out one channel object per name and gives channels numeric ids by registration order.
 * getChannel makes a BaseChannel the first time a name is asked for and returns that same instance
 * afterwards; putIfAbsent keeps it to one shared object even when threads race on a new name. The
 * constructor registers the default channel, then the system channel, so they take indexes 0 and
 * 1.
 */
package galnofen.android.core.callback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelManager {

    private static final String CHANNEL_NAME_DEFAULT = "default";
    private static final String CHANNEL_NAME_SYSTEM = "sys";

    private final ConcurrentHashMap<String, Channel> channelCache = new ConcurrentHashMap<String, Channel>();
    private final CopyOnWriteArrayList<Channel> channelIndex = new CopyOnWriteArrayList<Channel>();

    private Channel defaultChannel;
    private Channel systemChannel;

    public ChannelManager() {
        defaultChannel = getChannel(CHANNEL_NAME_DEFAULT);
        channelIndex.add(defaultChannel);

        systemChannel = getChannel(CHANNEL_NAME_SYSTEM);
        channelIndex.add(systemChannel);
    }

    public Channel getChannel(String channelName) {
        if (channelName != null) {
            if (!channelCache.containsKey(channelName)) {
                channelCache.putIfAbsent(channelName, new BaseChannel(channelName));
            }
            return channelCache.get(channelName);
        } else {
            return null;
        }
    }

    /**
     * register the channel in the index if it is not there yet; channels are never removed
     */
    public void addChannel(Channel channel) {
        if (!channelIndex.contains(channel)) {
            channelIndex.add(channel);
        }
    }

    /**
     * The channel is registered first if needed, so the index is never -1. The default channel
     * gives "channel-0", the system channel "channel-1", and the next new channel "channel-2".
     */
    public String getChannelId(Channel targetChannel) {
        addChannel(targetChannel);
        int index = channelIndex.indexOf(targetChannel);
        return "channel-" + Integer.toString(index);
    }

    public Channel getDefaultChannel() {
        return defaultChannel;
    }

    public Channel getSystemChannel() {
        return systemChannel;
    }

    /**
     * Lists every channel made by getChannel, in no fixed order; a channel only passed to
     * addChannel is not included.
     */
    public List<Channel> getChannels(){
        return new ArrayList<Channel>(channelCache.values());
    }

    public class BaseChannel implements Channel {
        String channelId = null;

        public BaseChannel(String channelId) {
            this.channelId = channelId;
        }

        public String getChannelId() {
            return channelId;
        }
    }

}
