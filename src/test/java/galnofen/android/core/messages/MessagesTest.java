/*
 * Routes readMessages and checks that a TextMessageCallback gets the text message with its values
 * filled in. Untyped messages from the same reply are held until an UntypedMessageCallback is
 * added, then delivered with their id and cargo.
 */
package galnofen.android.core.messages;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.message.TextMessageCallback;
import galnofen.android.message.UntypedMessageCallback;

public class MessagesTest extends GalnofenTestBase {

	@Test
	public void readMessagesDeliversTextAndBufferedUntypedMessages() throws Exception {
		boot();
		List<String> texts = new CopyOnWriteArrayList<>(), untyped = new CopyOnWriteArrayList<>();
		// Added before the request, so the text message reaches it as the reply is handled.
		Galnofen.addCallback((TextMessageCallback) m -> texts.add(m.getText("none")));
		MethodRouter.route("readMessages", new JSONObject(), Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
		awaitRequest("readMessages");
		await(() -> texts.size() == 1);
		assertEquals("Hello Ann, 5 coins for you", texts.get(0));

		// Added only after the reply arrived, so m2 reaches it from the held buffer.
		Galnofen.addCallback((UntypedMessageCallback) m -> untyped.add(m.getMsgId() + ":" + m.getCargo()));
		awaitReplies();
		assertEquals(List.of("m2:{\"gift\":\"sword\"}"), untyped);
	}
}
