package com.elretro.ap7;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dto.dtoChatMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat jobs, run from Init with a signed-in user; the partner is a second account with its own XMPP client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private String me;
	private ChatPartner partner;

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		backend.Backend.start();
		AppRunner.startServices();
		me = ChatPartner.nickname("alice");
		ChatPartner.signInApp(me);
	}

	@After
	public void tearDown() {
		if (partner != null) {
			partner.close();
		}
	}

	/** Opens the chat tab of MainTab, started from Init. */
	private MainTab chatTab() {
		Activity main = AppRunner.launch();
		assertTrue(main.getClass().getName() + " " + AppRunner.visibleTexts(main), main instanceof MainTab);
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
		return (MainTab) main;
	}

	private static void waitForText(Activity activity, String text) {
		AppRunner.waitUntil("\"" + text + "\" on " + activity.getClass().getSimpleName(), 20000,
				() -> AppRunner.visibleTexts(activity).stream().anyMatch(t -> t.contains(text)));
	}

	@Test
	public void contactListAndTextBothWaysWithReceipts() throws Exception {
		partner = new ChatPartner(ChatPartner.nickname("bobby"));
		ChatServer.addContacts(me, partner.nickname, false);

		MainTab main = chatTab();
		waitForText(main, partner.nickname);

		ListView list = main.findViewById(R.id.listViewActive);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity chat = AppRunner.start(AppRunner.nextStarted());
		assertTrue(chat instanceof ChatConversationNew);

		((EditText) chat.findViewById(R.id.txtChat)).setText("hello there");
		chat.findViewById(R.id.btnSend).performClick();
		AppRunner.waitUntil("partner gets the text", 20000, () -> partner.messages.contains("hello there"));
		AppRunner.waitUntil("receipt stored", 20000, () -> {
			List<dtoChatMessage> rows = new dalChat(chat).GetAllChatMessageList(partner.nickname);
			return rows.size() == 1 && rows.get(0).getStatus() == 1;
		});

		String id = partner.send(me, "hi alice");
		waitForText(chat, "hi alice");
		AppRunner.waitUntil("receipt to partner", 20000, () -> partner.receipts.contains(id));
		assertEquals(2, new dalChat(chat).GetAllChatMessageList(partner.nickname).size());
	}
}
