/*
 * Runs the message API end to end against the in-process ImServer under Robolectric. It covers
 * sending, failed sends, media upload, forwarding, read receipts, tags and extensions, offsets and
 * recall. Before each test, start() restarts the SDK, registers bob, logs out, then registers ann,
 * so ann is the signed-in sender and owns a conversation that has bob as its other member. Most
 * tests send as ann through send(). They then switch to bob through bobsCopy(), which waits for
 * bob's synced copy of a text. Some tests switch back to ann to see how bob's actions reached her.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.TestSdk;
import com.alibaba.wukong.TestSdk.Recorder;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationImpl;

import imserver.ImServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageOperationsTest {

    /** Records what message listeners hear. */
    static class Listener implements MessageListener {
        /**
         * Synchronized because the SDK fills these lists from its callbacks while the test thread
         * polls them.
         */
        final List<Message> added = Collections.synchronizedList(new ArrayList<Message>());
        final List<Message> changed = Collections.synchronizedList(new ArrayList<Message>());

        public void onAdded(List<Message> list, DataType dataType) { added.addAll(list); }
        public void onChanged(List<Message> list) { changed.addAll(list); }
        /**
         * Removals are ignored; no test checks them.
         */
        public void onRemoved(List<Message> list) { }
    }

    /** Records the message status seen at each progress report. */
    static class Sending extends Recorder<Message> {
        /**
         * One entry per progress callback, so a test can see that the message passed through
         * SENDING before it ended SENT.
         */
        final List<Message.MessageStatus> statuses = Collections.synchronizedList(new ArrayList<Message.MessageStatus>());

        @Override
        public void onProgress(Message data, int progress) {
            statuses.add(data.status());
        }
    }

    /**
     * The shared server whose recorded traces, uploads, conversations and statuses the tests
     * inspect directly.
     */
    private final ImServer server = ImServer.getInstance();
    private long ann;
    private long bob;
    /**
     * Created in start() by ann, with bob as the other member; most sends go here.
     */
    private Conversation conversation;

    @Before
    public void start() {
        TestSdk.restart();
        // Bob is registered first and then logged out, so the later sign-up leaves ann as the
        // active session; the send test checks that the sender is ann.
        bob = TestSdk.signUp("bob").getOpenId();
        AuthService.getInstance().logout();
        ann = TestSdk.signUp("ann").getOpenId();
        Recorder<Conversation> r = new Recorder<Conversation>();
        service().createConversation(r, "t", "i", null, 1, bob);
        // await() returns the recorder itself, so its error text becomes the assertion message
        // when ok is false.
        assertTrue(r.await().error, r.ok);
        conversation = r.data;
    }

    private static ConversationService service() {
        return IMEngine.getIMService(ConversationService.class);
    }

    private static MessageService messages() {
        return IMEngine.getIMService(MessageService.class);
    }

    /**
     * Returns the same Message object that was sent; the SDK updates it in place, so callers read
     * its id, status and counts after the call.
     */
    private Message send(String text) {
        Message m = messages().buildTextMessage(text);
        Recorder<Message> r = new Recorder<Message>();
        m.sendTo(conversation, r);
        assertTrue(r.await().error, r.ok);
        return m;
    }

    /** Switches to bob; his copy of the message with this text, once synced. */
    private Message bobsCopy(final String text, Listener listener) {
        // The listener is registered before bob logs in, so the delivery that login triggers is
        // not missed.
        AuthService.getInstance().logout();
        messages().addMessageListener(listener);
        TestSdk.login(bob);
        TestSdk.await(() -> listener.added.stream().anyMatch(m -> text.equals(m.messageContent().text())));
        // If several synced messages share the text, the first one added is returned.
        return listener.added.stream().filter(m -> text.equals(m.messageContent().text())).findFirst().get();
    }

    @Test
    public void newMessageIsSentAndReachesTheOtherMember() {
        Message m = messages().buildTextMessage("hello");
        // A freshly built message is OFFLINE until it is sent.
        assertEquals(Message.MessageStatus.OFFLINE, m.status());
        Recorder<Message> r = new Recorder<Message>();
        m.sendTo(conversation, r);
        assertTrue(r.await().error, r.ok);
        assertEquals(Message.MessageStatus.SENT, m.status());
        assertTrue(m.messageId() > 0);
        assertEquals(r.data.messageId(), m.messageId());
        assertEquals(ann, m.senderId());
        assertTrue(m.createdAt() > 0);
        // After the send, one member (bob) has not read it, and both members count as receivers.
        assertEquals(1, m.unReadCount());
        assertEquals(2, m.receiverCount());
        // The conversation cache's latest message must already point at the new message.
        assertEquals(m.messageId(), IMModule.getInstance().getConversationCache()
                .queryByCid(conversation.conversationId()).latestMessage().messageId());

        Message copy = bobsCopy("hello", new Listener());
        assertEquals(m.messageId(), copy.messageId());
        // Bob's copy has the same message id but is marked as created by someone else.
        assertEquals(Message.CreatorType.OTHER, copy.creatorType());
    }

    @Test
    public void failedSendLeavesTheMessageOfflineAndRaisesTheAlarm() {
        Listener listener = new Listener();
        // Registered while ann is signed in; it must still hear the change made after she logs out
        // and back in.
        messages().addMessageListener(listener);
        AuthService.getInstance().logout();
        Recorder<Message> out = new Recorder<Message>();
        messages().buildTextMessage("x").sendTo(conversation, out);
        // While signed out, the send fails with 101003.
        out.assertFailed("101003");
        TestSdk.login(ann);

        Message m = messages().buildTextMessage("lost");
        Recorder<Message> r = new Recorder<Message>();
        // A conversation object built locally with an id the server does not know. The server
        // answers 404, the message stays OFFLINE, the listener hears it as changed, and an alarm
        // trace containing im/202 is uploaded under ann's id.
        m.sendTo(new ConversationImpl("conv-unknown"), r);
        r.assertFailed("404");
        assertEquals(Message.MessageStatus.OFFLINE, m.status());
        TestSdk.await(() -> listener.changed.contains(m));
        TestSdk.await(() -> server.traces.uploaded(String.valueOf(ann)).stream().anyMatch(t -> t.contains("[ALARM] im/202")));

        Recorder<Message> none = new Recorder<Message>();
        messages().buildTextMessage("x").sendTo(null, none);
        // A null conversation is refused with 101002.
        none.assertFailed("101002");
    }

    @Test
    public void mediaMessagesAreUploadedThenSent() throws Exception {
        File photo = new File(TestSdk.app().getFilesDir(), "p.png");
        // A 200 KiB random payload, so the byte-for-byte comparison with the server's stored
        // upload is meaningful.
        byte[] data = new byte[200 * 1024];
        new Random().nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(data);
        }
        Message image = messages().buildMediaMessage(MessageContent.TYPE_IMAGE, photo.getPath());
        Sending r = new Sending();
        image.sendTo(conversation, r);
        assertTrue(r.await().error, r.ok);
        assertTrue(r.statuses.contains(Message.MessageStatus.SENDING));
        assertEquals(Message.MessageStatus.SENT, image.status());
        // The upload is looked up by the url the SDK put into the message content.
        assertArrayEquals(data, server.uploads.content(image.messageContent().url()));

        // The audio file grows while the send is under way: 1000 bytes are written before sendTo
        // and 2000 after it, then finish() ends the stream.
        File voice = new File(TestSdk.app().getFilesDir(), "v.amr");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(data, 0, 1000);
            Message audio = messages().buildAudioStreamMessage(voice.getPath());
            Recorder<Message> sent = new Recorder<Message>();
            audio.sendTo(conversation, sent);
            out.write(data, 1000, 2000);
            out.flush();
            audio.getAudioStreamController().finish();
            assertTrue(sent.await().error, sent.ok);
            // 1000 + 2000 = 3000 bytes must reach the server, so bytes appended after sending
            // began are uploaded too.
            assertEquals(3000, server.uploads.content(audio.messageContent().url()).length);
        }
    }

    @Test
    public void sentMessageIsForwardedAsACopy() {
        Message m = send("fwd");
        Recorder<Conversation> second = new Recorder<Conversation>();
        service().createConversation(second, "t2", "i", null, 1, bob);
        Recorder<Message> r = new Recorder<Message>();
        // Sending an already sent message to another conversation yields a new message, which
        // r.data holds.
        m.sendTo(second.await().data, r);
        assertTrue(r.await().error, r.ok);
        assertNotEquals(m.messageId(), r.data.messageId());
        assertEquals(second.data.conversationId(), r.data.conversation().conversationId());
        assertEquals("fwd", r.data.messageContent().text());
        // The original message keeps its own conversation after being forwarded.
        assertEquals(conversation.conversationId(), m.conversation().conversationId());
    }

    @Test
    public void readStatusFollowsTheOtherMembersRead() {
        Message m = send("read me");
        Recorder<List<MessageReceiver>> unread = new Recorder<List<MessageReceiver>>();
        m.unreadMembers(unread);
        // Before bob reads, the only unread member is bob.
        assertEquals(bob, unread.await().data.get(0).openId());
        assertFalse(m.allReceiversRead());
        long mid = m.messageId();

        Message copy = bobsCopy("read me", new Listener());
        copy.read();
        // read() completes asynchronously; iHaveRead turns true once it has.
        TestSdk.await(copy::iHaveRead);

        // Back on ann with a new listener; bob's read arrives as a change to ann's copy with an
        // unread count of 0.
        AuthService.getInstance().logout();
        Listener annSees = new Listener();
        messages().addMessageListener(annSees);
        TestSdk.login(ann);
        TestSdk.await(() -> annSees.changed.stream().anyMatch(x -> x.messageId() == mid && x.unReadCount() == 0));
        // Takes the most recent change as ann's updated copy of the message.
        Message mine = annSees.changed.get(annSees.changed.size() - 1);
        assertTrue(mine.allReceiversRead());
        Recorder<List<MessageReceiver>> receivers = new Recorder<List<MessageReceiver>>();
        mine.messageReceivers(receivers);
        assertEquals(Message.ReadStatus.READ, receivers.await().data.get(0).readStatus());
        Recorder<List<MessageReceiver>> none = new Recorder<List<MessageReceiver>>();
        mine.unreadMembers(none);
        assertTrue(none.await().data.isEmpty());
    }

    @Test
    public void tagsExtensionsExtrasAndDelete() {
        Message m = send("tagged");
        // Four kinds of update: private tag, shared extension, private extension and local extras.
        // They land asynchronously, so the await below polls for all of them.
        m.updatePrivateTag(7);
        Map<String, String> ext = new HashMap<String, String>();
        ext.put("color", "red");
        m.updateExtension(ext);
        m.updatePrivateExtension("note", "mine");
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("draft", "1");
        m.updateLocalExtras(extras);
        TestSdk.await(() -> m.privateTag() == 7 && "red".equals(m.extension("color"))
                && "mine".equals(m.privateExtension("note")) && m.localExtras() != null);
        assertEquals("1", m.localExtras().get("draft"));

        Message copy = bobsCopy("tagged", new Listener());
        // Only the shared extension reaches bob; he sees no private extension and a private tag of
        // 0.
        TestSdk.await(() -> "red".equals(copy.extension("color")));
        assertNull(copy.privateExtension("note"));
        assertEquals(0, copy.privateTag());

        Recorder<Void> deleted = new Recorder<Void>();
        copy.delete(deleted);
        assertTrue(deleted.await().error, deleted.ok);
        // Deleting bob's copy removes it from his local message cache.
        assertNull(IMModule.getInstance().getMessageCache().queryByMid(conversation.conversationId(), copy.messageId()));
    }

    @Test
    public void offsetsComeFromTheLocalStore() {
        Message a = send("a");
        Message b = send("b");
        Message c = send("c");
        Recorder<Integer> offset = new Recorder<Integer>();
        // a, b and c were sent in that order, so c is 2 places after a.
        a.compareOffset(c, null, offset);
        assertEquals(Integer.valueOf(2), offset.await().data);
        Recorder<Message> next = new Recorder<Message>();
        a.getOffsetMessage(1, null, false, next);
        assertEquals(b.messageId(), next.await().data.messageId());
        Recorder<Message> past = new Recorder<Message>();
        // Five places past a runs off the end: the call still succeeds, but with null data.
        a.getOffsetMessage(5, null, false, past);
        assertTrue(past.await().ok);
        assertNull(past.data);
        Recorder<Message> clamped = new Recorder<Message>();
        // With the flag set to true, the same request returns the last message, c.
        a.getOffsetMessage(5, null, true, clamped);
        assertEquals(c.messageId(), clamped.await().data.messageId());

        Recorder<Conversation> other = new Recorder<Conversation>();
        service().createConversation(other, "o", "i", null, 1, bob);
        Message elsewhere = messages().buildTextMessage("e");
        Recorder<Message> sent = new Recorder<Message>();
        elsewhere.sendTo(other.await().data, sent);
        sent.await();
        Recorder<Integer> wrong = new Recorder<Integer>();
        // A message from another conversation cannot be compared, and the call fails with 101002.
        a.compareOffset(elsewhere, null, wrong);
        wrong.assertFailed("101002");
    }

    @Test
    public void senderRecallsWithinTheWindowAndOthersSeeIt() throws Exception {
        Message m = send("oops");
        assertTrue(m.canRecall());
        Listener heard = new Listener();
        // Added after the send, so the only change it should hear is the recall itself.
        messages().addMessageListener(heard);
        Recorder<Void> r = new Recorder<Void>();
        m.recallMessage(r);
        assertTrue(r.await().error, r.ok);
        TestSdk.await(() -> m.recallStatus() == 1);
        // Waiting for sync and then settling lets late callbacks arrive, so the count of exactly
        // one change is not checked too early.
        TestSdk.awaitSynced(ann);
        TestSdk.settle();
        assertEquals(1, heard.changed.size());
        assertFalse(m.canRecall());
        Recorder<Void> again = new Recorder<Void>();
        m.recallMessage(again);
        // A message that is already recalled cannot be recalled again, and the call fails with
        // 400.
        again.assertFailed("400");

        Message late = send("late");
        // Moves the private send time 31 minutes into the past; canRecall then turns false, so the
        // recall window ends before that.
        Field sentAt = late.getClass().getDeclaredField("mSentLocalTime");
        sentAt.setAccessible(true);
        sentAt.set(late, System.currentTimeMillis() - 31 * 60 * 1000);
        assertFalse(late.canRecall());

        Message refused = send("refused");
        // Once the server has dropped the conversation, the recall fails with 404 and the local
        // recall status stays 0.
        server.im.removeConversation(conversation.conversationId());
        Recorder<Void> failed = new Recorder<Void>();
        refused.recallMessage(failed);
        failed.assertFailed("404");
        TestSdk.settle();
        assertEquals(0, refused.recallStatus());

        Listener bobSees = new Listener();
        Message copy = bobsCopy("oops", bobSees);
        // Bob's copy of the recalled message shows the recall and cannot be recalled by him.
        TestSdk.await(() -> copy.recallStatus() == 1);
        assertFalse(copy.canRecall());
    }
}
