/*
 * Tests the IM engine against an in-process ImServer: creating conversations, down-sync to the
 * other member, message and conversation handling, the per-user local store and the database
 * schema. Heard collects whatever the app-facing handlers deliver, and tests poll its lists with
 * TestSdk.await. start() restarts the SDK and signs up bob, then signs him out. createAsAnn signs
 * up ann as the current user and creates a chat with bob, returning the conversation once creation
 * succeeds.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.alibaba.wukong.TestSdk;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.SyncMergeTracker;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationSyncHandler;
import com.alibaba.wukong.im.message.MessageSyncHandler;
import com.alibaba.wukong.settings.CloudSettingService;
import com.alibaba.wukong.settings.CloudSettingServiceImpl;

import Interface.IConvertHanlder;
import Interface.ICreateConvert;
import Interface.IMessageHandler;

import comm.ConvertionHandler;
import comm.MessageHandler;

import imserver.ImServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImEngineTest {

    /** What the app's handlers hear. */
    static class Heard<T> implements IConvertHanlder<T>, IMessageHandler<T>, ICreateConvert {
        final List<T> added = Collections.synchronizedList(new ArrayList<T>());
        final List<T> removed = Collections.synchronizedList(new ArrayList<T>());
        final List<T> changed = Collections.synchronizedList(new ArrayList<T>());
        /**
         * Volatile so the test thread polling these fields sees values written by the callbacks.
         */
        volatile Conversation created;
        volatile String error;

        public void add(List<T> list) { added.addAll(list); }
        public void remove(List<T> list) { removed.addAll(list); }
        public void change(List<T> list) { changed.addAll(list); }
        public void handlerSuccess(Conversation c) { created = c; }
        public void handlerProcess(Conversation c, int progress) { }
        public void handlerException(String code, String reason) { error = code; }
    }

    private final ImServer server = ImServer.getInstance();
    private long bob;

    @Before
    public void start() {
        TestSdk.restart();
        bob = TestSdk.signUp("bob").getOpenId();
        AuthService.getInstance().logout();
    }

    private Conversation createAsAnn(Heard<Conversation> heard, String text) {
        TestSdk.signUp("ann");
        Message first = IMEngine.getIMService(MessageService.class).buildTextMessage(text);
        new ConvertionHandler().createConversation(heard, "chat", "icon.png", first, 1, bob);
        // Waits for either outcome, so a failure ends the wait at once and is reported by the
        // assert below.
        TestSdk.await(() -> heard.created != null || heard.error != null);
        assertNull(heard.error);
        return heard.created;
    }

    @Test
    public void imStartsWithTheSdkAndGivesItsServices() {
        assertNotNull(IMEngine.getIMService(ConversationService.class));
        assertNotNull(IMEngine.getIMService(MessageService.class));
        assertSame(CloudSettingServiceImpl.getInstance(), IMEngine.getIMService(CloudSettingService.class));
    }

    @Test
    public void createdConversationHasTheGivenMembersAndItsFirstMessage() {
        Heard<Conversation> heard = new Heard<Conversation>();
        new ConvertionHandler().listenConversationAdd(heard);
        Conversation c = createAsAnn(heard, "hello bob");
        assertTrue(c.members().contains(bob));
        assertEquals(2, c.members().size());
        assertEquals("hello bob", c.latestMessage().messageContent().text());
        assertEquals(Message.MessageStatus.SENT, c.latestMessage().status());
        TestSdk.await(() -> heard.added.size() == 1);
        assertEquals(c.conversationId(), heard.added.get(0).conversationId());

        Heard<Conversation> bad = new Heard<Conversation>();
        // This call form, with a trailing null, fails with "400"; after settle() it must not have
        // been announced or stored, so counts stay at 1.
        new ConvertionHandler().createConversation(bad, "t", "i", null, 1, bob, null);
        TestSdk.await(() -> bad.error != null);
        assertEquals("400", bad.error);
        TestSdk.settle();
        assertEquals(1, heard.added.size());
        assertEquals(1, IMModule.getInstance().getConversationCache().queryAll().size());

        AuthService.getInstance().logout();
        Heard<Conversation> out = new Heard<Conversation>();
        new ConvertionHandler().createConversation(out, "t", "i", null, 1, bob);
        TestSdk.await(() -> out.error != null);
        // Creating while signed out fails with "101003".
        assertEquals("101003", out.error);
    }

    @Test
    public void otherMemberIsToldOfConversationsAndMessagesByDownSync() {
        Conversation c = createAsAnn(new Heard<Conversation>(), "hi");
        long ann = AuthService.getInstance().getOpenId();
        // What ann's own down-sync announces is heard before the listeners below are added.
        TestSdk.awaitSynced(ann);
        AuthService.getInstance().logout();

        Heard<Conversation> conversations = new Heard<Conversation>();
        Heard<Message> messages = new Heard<Message>();
        new ConvertionHandler().listenConversationAdd(conversations);
        // Registered with no handler of its own.
        new ConvertionHandler().listenConversationChange();
        new MessageHandler().listenMessage(messages);
        TestSdk.login(bob);
        // bob learns of the conversation and its first message only by down-sync after signing in;
        // the message is marked as from OTHER with ann as sender.
        TestSdk.await(() -> conversations.added.size() == 1 && messages.added.size() == 1);
        assertEquals(c.conversationId(), conversations.added.get(0).conversationId());
        Message hi = messages.added.get(0);
        assertEquals("hi", hi.messageContent().text());
        assertEquals(ann, hi.senderId());
        assertEquals(Message.CreatorType.OTHER, hi.creatorType());

        // The server sends as ann, and the new message must become the cached conversation's
        // latest.
        server.im.sendText(ann, c.conversationId(), "second");
        TestSdk.await(() -> messages.added.size() == 2);
        assertEquals("second", messages.added.get(1).messageContent().text());
        assertEquals("second", IMModule.getInstance().getConversationCache()
                .queryByCid(c.conversationId()).latestMessage().messageContent().text());

        // Reading and deleting locally are announced as a change and a removal.
        hi.read();
        TestSdk.await(() -> !messages.changed.isEmpty());
        assertTrue(messages.changed.get(0).iHaveRead());

        hi.delete(null);
        TestSdk.await(() -> messages.removed.size() == 1);

        // A removal on the server is announced and leaves the conversation object invalid.
        server.im.removeConversation(c.conversationId());
        TestSdk.await(() -> conversations.removed.size() == 1);
        assertTrue(ConversationImpl.isInvalid(conversations.removed.get(0)));
    }

    @Test
    public void aGapPageGivesEachConversationOneObjectWithItsLatestMessage() {
        long ann = TestSdk.signUp("ann").getOpenId();
        AuthService.getInstance().logout();
        TestSdk.login(bob);
        List<String> cids = new ArrayList<String>();
        // bob creates four chats with ann, each with a first message and a server-sent second one,
        // so ann's login receives 4 conversations and 8 messages.
        for (int i = 0; i < 4; i++) {
            Heard<Conversation> created = new Heard<Conversation>();
            Message first = IMEngine.getIMService(MessageService.class).buildTextMessage("first" + i);
            new ConvertionHandler().createConversation(created, "chat" + i, "icon.png", first, 1, ann);
            TestSdk.await(() -> created.created != null);
            cids.add(created.created.conversationId());
            server.im.sendText(bob, created.created.conversationId(), "second" + i);
        }
        TestSdk.awaitSynced(bob);
        AuthService.getInstance().logout();
        Heard<Conversation> conversations = new Heard<Conversation>();
        Heard<Message> messages = new Heard<Message>();
        new ConvertionHandler().listenConversationAdd(conversations);
        new MessageHandler().listenMessage(messages);
        TestSdk.login(ann);
        TestSdk.await(() -> conversations.added.size() == 4 && messages.added.size() == 8);
        for (Message m : messages.added) {
            assertEquals("chat" + cids.indexOf(m.conversation().conversationId()), m.conversation().title());
            // Members come in creation order, bob before ann.
            assertEquals(Arrays.asList(bob, ann), m.conversation().members());
        }
        for (Conversation c : conversations.added) {
            int i = cids.indexOf(c.conversationId());
            assertEquals("second" + i, c.latestMessage().messageContent().text());
            server.im.sendText(bob, c.conversationId(), "third" + i);
            // The same conversation object that was announced must update to the third message.
            TestSdk.await(() -> ("third" + i).equals(c.latestMessage().messageContent().text()));
        }
    }

    @Test
    public void messagesHandledBeforeTheirConversationJoinItWhenItIsSaved() {
        long ann = TestSdk.signUp("ann").getOpenId();
        ConversationModel conversation = new ConversationModel();
        conversation.cid = "conv-late";
        conversation.title = "late";
        conversation.members = Arrays.asList(bob, ann);
        MessageModel message = new MessageModel();
        message.mid = 424242L;
        message.cid = "conv-late";
        message.senderId = bob;
        message.text = "came first";
        message.createdAt = 1L;
        SyncMergeTracker tracker = new SyncMergeTracker(null);
        // The message is handled before its conversation exists; once the conversation is saved,
        // it must take that message as latest, with the message pointing at the saved object.
        new MessageSyncHandler().onReceived(Collections.<Object>singletonList(message), tracker.createAck("2"));
        new ConversationSyncHandler().onReceived(Collections.<Object>singletonList(conversation), tracker.createAck("1"));
        ConversationImpl saved = IMModule.getInstance().getConversationCache().queryByCid("conv-late");
        Message latest = saved.latestMessage();
        assertEquals("came first", latest.messageContent().text());
        assertSame(saved, latest.conversation());
        assertEquals("late", latest.conversation().title());
    }

    @Test
    public void localStoreIsKeptPerUserAcrossRestarts() {
        Conversation c = createAsAnn(new Heard<Conversation>(), "kept");
        long ann = AuthService.getInstance().getOpenId();

        // After a restart with auto-login, ann's conversation is read back from the local store,
        // with members in the order ann, bob.
        TestSdk.restart().autoLogin(ann);
        ConversationImpl again = IMModule.getInstance().getConversationCache().queryByCid(c.conversationId());
        assertNotNull(again);
        assertEquals("chat", again.title());
        assertEquals("kept", again.latestMessage().messageContent().text());
        assertEquals(Arrays.asList(ann, bob), again.members());

        AuthService.getInstance().logout();
        TestSdk.login(bob);
        // settle() lets bob's sync finish before logout; carl, signed up next, must not see ann's
        // conversation.
        TestSdk.settle();
        AuthService.getInstance().logout();
        TestSdk.signUp("carl");
        assertNull(IMModule.getInstance().getConversationCache().queryByCid(c.conversationId()));
    }

    @Test
    public void tablesAndIndexesAreMadeFromTheEntryClasses() {
        createAsAnn(new Heard<Conversation>(), "x");
        List<String> names = new ArrayList<String>();
        Cursor cursor = IMContext.getInstance().getDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='index' AND sql IS NOT NULL ORDER BY name", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        assertEquals(Arrays.asList("conversation_cid", "conversation_created", "follow_open_id", "message_conv", "message_mid"), names);
        Cursor sql = IMContext.getInstance().getDatabase().rawQuery(
                "SELECT sql FROM sqlite_master WHERE name='message_conv'", null);
        sql.moveToFirst();
        // message_conv must index the message table on cid and created_at.
        assertTrue(sql.getString(0), sql.getString(0).endsWith("'message'(cid,created_at)"));
        sql.close();
    }
}
