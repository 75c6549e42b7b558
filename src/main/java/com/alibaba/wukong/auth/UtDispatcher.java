/*
 * Turns tracking calls into MethodItem objects and runs them on a dedicated handler thread, where
 * handleItem maps each event type onto a PageTracker call. The event entry points pass their item
 * to the synchronized dispatchItem. It holds items in pendingItems until the start-up delay ends,
 * then sends them in call order to a handler created on first use. Some entry points also update
 * EventSender, LogSender or AuthStore directly on the caller's thread, and commitEventWithArgs
 * with event id 1 skips the queue. uploadStarted, pendingItems and firstQueuedTime are touched
 * only inside the synchronized methods, so caller threads and the main-thread timer share them
 * under the instance lock.
 */
package com.alibaba.wukong.auth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class UtDispatcher extends BaseComponent{
	private HandlerThread handlerThread = null;
	/**
	 * Created by initHandler on the first send that is not queued; it stays null while items are
	 * only being held.
	 */
	private Handler mHandler = null;
	/**
	 * The single tracker every handled item is applied to. The handler thread uses it, and so do
	 * callers through commitEventWithArgs with id 1 and getPageTracker.
	 */
	private PageTracker pageTracker = null;
	
	/**
	 * Set once the delay ends or flushPending runs, and never cleared, so from then on every item
	 * is sent at once.
	 */
	private boolean uploadStarted = false;
	private List<MethodItem> pendingItems = new LinkedList<MethodItem>();
	/**
	 * elapsedRealtime of the first dispatched item. It stays 0 until then, and that zero is what
	 * starts the delay timer.
	 */
	private long firstQueuedTime = 0L;

	public UtDispatcher(SdkRuntime aRuntime){
		super(aRuntime);
		pageTracker = new PageTracker(aRuntime);
	}
	
	/**
	 * Starts a HandlerThread and binds the handler to its looper, so handleItem runs serially away
	 * from the calling threads. The handler reads only obj, not what. A message whose obj is not a
	 * MethodItem, such as the null sent by flushPending, is skipped.
	 */
	private void initHandler() {
		handlerThread = new HandlerThread("UTDispatcher");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj instanceof MethodItem) {
					MethodItem lMsgItem = (MethodItem)msg.obj;
					handleItem(lMsgItem);
				}
			}
		};
	}
	/**
	 * The queued item updates the tracker later on the handler thread, while AuthStore and
	 * LogSender are updated at once on the calling thread. A null nick leaves AuthStore untouched.
	 */
	public void updateUserAccount(String userNick, String userid) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.UPDATE_USER_ACCOUNT);
		methodItem.setTwoArgs(userNick, userid);
		dispatchItem(methodItem);
		if(userNick != null){
			AuthStore.getInstance().setUsernick(userNick);
		}
		// When userid equals this fixed string, LogSender receives null as the id, while the
		// queued item still carries the original value.
		if("BniUaBZgOpIkLWIAoept".equals(userid)){
			LogSender.getInstance().setUserAccount(userNick, null);
		} else {
			LogSender.getInstance().setUserAccount(userNick, userid);
		}
	}
	
	/**
	 * Each builder stores its arguments in the slot order that the matching case in handleItem
	 * reads back. Changing one side without the other shifts every later value.
	 */
	public void commitEventBegin(String eventID, Properties properties) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.COMMIT_EVENT_BEGIN);
		methodItem.setTwoArgs(eventID, properties);
		dispatchItem(methodItem);
	}
	public void commitEventEnd(String eventID, Properties properties) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.COMMIT_EVENT_END);
		methodItem.setTwoArgs(eventID, properties);
		dispatchItem(methodItem);
	}
	public void commitEventWithIndex(String pageName, int eventID) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.COMMIT_EVENT_2);
		methodItem.setTwoArgs(pageName, eventID);
		dispatchItem(methodItem);
	}
	public void commitEventWithArg(String pageName, int eventID, Object arg1) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.COMMIT_EVENT_3);
		methodItem.setThreeArgs(pageName, eventID, arg1);
		dispatchItem(methodItem);
	}
	/**
	 * Event id 1 is committed to the page tracker right away on the calling thread, with a
	 * timestamp taken now, bypassing the start-up queue. Any other id is queued as COMMIT_EVENT_6,
	 * with the varargs array in the sixth slot.
	 */
	public void commitEventWithArgs(String pageName, int eventID, Object arg1, Object arg2, Object arg3, String... args) {
		if(1 == eventID){
			pageTracker.commitPageEventWithArgs(new Date(), pageName, eventID, arg1, arg2, arg3, args);
		} else {
			MethodItem methodItem = new MethodItem();
			methodItem.setEventType(EventType.COMMIT_EVENT_6);
			methodItem.setSixArgs(pageName, eventID, arg1, arg2, arg3, args);
			dispatchItem(methodItem);
		}
	}
	/**
	 * Besides queuing the page entry, this sends event 2001 for the page key through EventSender
	 * at once, so that copy is not held back by the start-up delay.
	 */
	public void enterPage(String pageKey, String... args) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.ENTER_PAGE_2);
		methodItem.setTwoArgs(pageKey, args);
		dispatchItem(methodItem);
		EventSender.getInstance().sendEvent(pageKey, 2001, "","","",(String[])null);
	}
	/**
	 * Follows the same pattern as enterPage, but with event 2002.
	 */
	public void leavePage(String pageKey, String... args) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.LEAVE_PAGE);
		methodItem.setTwoArgs(pageKey, args);
		dispatchItem(methodItem);
		EventSender.getInstance().sendEvent(pageKey, 2002, "","","",(String[])null);
	}
	public void destroyPage(String pageKey, String... args) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.DESTROY_PAGE);
		methodItem.setTwoArgs(pageKey, args);
		dispatchItem(methodItem);
	}
	public void forceUpload() {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.FORCE_UPLOAD);
		dispatchItem(methodItem);
	}
	/**
	 * The queued item keeps page, button, flag and args in that order. The EventSender copy, event
	 * 2101, carries an empty page name, the button name and the args.
	 */
	public void clickControl(String pageKey, String buttonName, boolean isH5, String... args) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.CTRL_CLICKED_D_4);
		methodItem.setFourArgs(pageKey, buttonName,isH5, args);
		dispatchItem(methodItem);
		EventSender.getInstance().sendEvent("", 2101, buttonName, "","",args);
	}
	/**
	 * The EventSender copy, event 2102, carries only the control name. The index and flag reach
	 * the tracker only through the queued item.
	 */
	public void selectControlItem(String pageKey, String controlName, int itemIndex, boolean isH5) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.ITEM_SELECTED_D_4);
		methodItem.setFourArgs(pageKey, controlName, itemIndex, isH5);
		dispatchItem(methodItem);
		EventSender.getInstance().sendEvent("", 2102, controlName, "","",(String[])null);
	}
	/**
	 * Here the numeric event id goes in the first slot, unlike the page-based commits, where it is
	 * second.
	 */
	public void commitEvent(int eventID, Object arg1, Object arg2) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.COMMIT_EVENT_D_3);
		methodItem.setThreeArgs(eventID, arg1, arg2);
		dispatchItem(methodItem);
	}
	public void userRegister(String userNick) {
		MethodItem methodItem = new MethodItem();
		methodItem.setEventType(EventType.USER_REGISTER);
		methodItem.setSingleArg(userNick);
		dispatchItem(methodItem);
	}
	/**
	 * Called by the delayed main-thread runnable. It marks the upload as started and dispatches a
	 * null item, which sends whatever is pending and then one message that the handler skips.
	 */
	public synchronized void flushPending() {
		uploadStarted = true;
		dispatchItem(null);
	}
	// Items are queued for up to 2 seconds before the handler thread starts delivering them
	private synchronized void dispatchItem(MethodItem mi) {
		// Queued items go out 2000 ms after the first one: flushPending runs then on the main
		// thread, and an item that arrives after the delay releases them too.
		if (!uploadStarted) {
			// A zero timestamp means nothing has been dispatched yet, so only the first call posts
			// the runnable. Example: items at 1000 ms and 2500 ms are both held, the runnable
			// fires near 3000 ms, and both go out in that order.
			if (firstQueuedTime == 0) {
				firstQueuedTime = SystemClock.elapsedRealtime();
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						flushPending();
					}
				}, 2000);
			}
			// The item that ends the delay is sent once, after the queued ones, not queued too.
			if ((SystemClock.elapsedRealtime() - firstQueuedTime) < 2000) {
				pendingItems.add(mi);
				return;
			}
			// Reached when a call comes 2000 ms or more after the first item, for example at 3100
			// ms because the main thread was busy. From then on nothing is held.
			uploadStarted = true;
		}
		// The thread is started inside the lock, so concurrent callers cannot start two of them.
		if(mHandler == null){
			initHandler();
		}
		// Pending items are sent before the current one, so the handler sees the calls in the
		// order they were made.
		if (pendingItems != null && pendingItems.size() > 0) {
			for (MethodItem lMi : pendingItems) {
				Message lMsg = Message.obtain();
				lMsg.obj = lMi;
				lMsg.what = 1;
				mHandler.sendMessage(lMsg);
			}
			pendingItems.clear();
		}
		
		// When flushPending is the caller, this message carries null and the handler ignores it.
		Message lMsg = Message.obtain();
		lMsg.obj = mi;
		lMsg.what = 1;
		mHandler.sendMessage(lMsg);
	}

	/**
	 * Runs on the handler thread for queued items, but it is public and can be called from any
	 * thread. Each case converts its slots with ValueConverter, or casts array slots to String[],
	 * before calling PageTracker. Any exception, including a ClassCastException or the
	 * NullPointerException from switching on a null event type, is printed and logged rather than
	 * reaching the looper.
	 */
	public void handleItem(MethodItem methodItem) {
		try{
			// A null item fails this check and is dropped without logging.
			if(methodItem instanceof MethodItem){
				// Through the queue, only the types built by this class's public methods arrive
				// here. The other cases serve items that other code passes to handleItem directly,
				// and types without a case, such as ALARM, do nothing.
				switch (methodItem.getEventType()) {
		        case EASYTRACE_UPDATE_PAGENAME:
		        	pageTracker.setPageAlias(ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getString(methodItem.getSecondArg()));
		        	break;
		        case EASYTRACE_ENTER:
		        	// The third slot must hold a String[] or null. Anything else throws, and the
		        	// item is logged and dropped.
		        	pageTracker.enterPage(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getBoolean(methodItem.getSecondArg()),  (String[])methodItem.getThirdArg());
		        	break;
		        case EASYTRACE_LEAVE:
		        	pageTracker.leavePage(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getBoolean(methodItem.getSecondArg()),(String[])methodItem.getThirdArg());
		        	break;
		        case UPDATE_USER_ACCOUNT:
		        	pageTracker.updateUserAccount(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getString(methodItem.getSecondArg()));
		            break;
		        case UPDATE_GPS_INFO:
		        	pageTracker.updateGpsInfo(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getDouble(methodItem.getSecondArg()), ValueConverter.getDouble(methodItem.getThirdArg()));
		            break;
		        case COMMIT_EVENT:
		        	pageTracker.commitEvent(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getProperties(methodItem.getSecondArg()));
		            break;
		        case COMMIT_EVENT_BEGIN:
		        	pageTracker.startEvent(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getProperties(methodItem.getSecondArg()));
		            break;
		        case COMMIT_EVENT_END:
		        	pageTracker.endEvent(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getProperties(methodItem.getSecondArg()));
		            break;
		        case COMMIT_EVENT_2:
		        	// COMMIT_EVENT_2 through COMMIT_EVENT_5 differ only in how many trailing slots
		        	// they forward, matching the number of slots the builder filled.
		        	pageTracker.commitPageEvent(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getInt(methodItem.getSecondArg()));
		            break;
		        case COMMIT_EVENT_3:
		        	pageTracker.commitPageEvent(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getInt(methodItem.getSecondArg()),methodItem.getThirdArg());
		            break;
		        case COMMIT_EVENT_4:
		        	pageTracker.commitPageEvent(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getInt(methodItem.getSecondArg()),methodItem.getThirdArg(),methodItem.getFourthArg());
		            break;
		        case COMMIT_EVENT_5:
		        	pageTracker.commitPageEvent(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getInt(methodItem.getSecondArg()),methodItem.getThirdArg(),methodItem.getFourthArg(),methodItem.getFifthArg());
		            break;
		        case COMMIT_EVENT_6:
		        	// Reads back what commitEventWithArgs stored: page name, id, three values and
		        	// the varargs array.
		        	pageTracker.commitPageEventWithArgs(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getInt(methodItem.getSecondArg()),methodItem.getThirdArg(),methodItem.getFourthArg(),methodItem.getFifthArg(),(String[])methodItem.getSixthArg());
		            break;
		        case COMMIT_EVENT_D_1:
		        	// The D variants carry the event id in the first slot instead of a page name;
		        	// commitEvent builds COMMIT_EVENT_D_3.
		        	pageTracker.commitEvent(methodItem.getCreationTime(),ValueConverter.getInt(methodItem.getFirstArg()));
		            break;
		        case COMMIT_EVENT_D_2:
		        	pageTracker.commitEvent(methodItem.getCreationTime(),ValueConverter.getInt(methodItem.getFirstArg()), methodItem.getSecondArg());
		            break;
		        case COMMIT_EVENT_D_3:
		        	pageTracker.commitEvent(methodItem.getCreationTime(),ValueConverter.getInt(methodItem.getFirstArg()), methodItem.getSecondArg(), methodItem.getThirdArg());
		            break;
		        case COMMIT_EVENT_D_4:
		        	pageTracker.commitEvent(methodItem.getCreationTime(),ValueConverter.getInt(methodItem.getFirstArg()), methodItem.getSecondArg(), methodItem.getThirdArg(),methodItem.getFourthArg());
		            break;
		        case COMMIT_EVENT_D_5:
		        	pageTracker.commitEvent(methodItem.getCreationTime(),ValueConverter.getInt(methodItem.getFirstArg()), methodItem.getSecondArg(), methodItem.getThirdArg(), methodItem.getFourthArg(),(String[])methodItem.getFifthArg());
		            break;
		        case TRADE:
		        	pageTracker.commitTrade(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()));
		            break;
		        case ENTER_PAGE_2:
		        	// Page entry, leave and destroy items hold the page key first and the varargs
		        	// array second.
		        	pageTracker.enterWithPageKey(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()), (String[])methodItem.getSecondArg());
		            break;
		        case ENTER_PAGE_3:
		        	pageTracker.enterPageWithName(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getString(methodItem.getSecondArg()),  (String[])methodItem.getThirdArg());
		            break;
		        case LEAVE_PAGE:
		        	pageTracker.leavePageByKey(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()),(String[])methodItem.getSecondArg());
		        	break;
		        case DESTROY_PAGE:
		        	pageTracker.destroyPage(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()),(String[])methodItem.getSecondArg());
		            break;
		        case CREATE_PAGE:
		        	pageTracker.createPage(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getString(methodItem.getSecondArg()));
		            break;
		        case DOWNLOAD_5:
		        	pageTracker.commitDownload(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getString(methodItem.getSecondArg()), ValueConverter.getLong(methodItem.getThirdArg()), ValueConverter.getLong(methodItem.getFourthArg()), ValueConverter.getBoolean(methodItem.getFifthArg()));
		        	break;
		        case DOWNLOAD_7:
		        	pageTracker.commitDownloadDetail(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getString(methodItem.getSecondArg()), ValueConverter.getLong(methodItem.getThirdArg()), ValueConverter.getLong(methodItem.getFourthArg()), ValueConverter.getString(methodItem.getFifthArg()), ValueConverter.getString(methodItem.getSixthArg()),  ValueConverter.getBoolean(methodItem.getSeventhArg()));
		        	break;
		        case FORCE_UPLOAD:
		        	// This is queued like any other item, so the forced upload runs only after
		        	// every earlier item has been applied.
		        	pageTracker.flushUploads();
		        	break;
		        case GO_BACK:
		        	pageTracker.goBack();
		        	break;
		        case CTRL_CLICKED_Q_4:
		        	pageTracker.commitControlClick(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()),ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getString( methodItem.getThirdArg()),ValueConverter.getBoolean(methodItem.getFourthArg()));
		        	break;
		        case CTRL_CLICKED_Q_5:
		        	pageTracker.commitControlClickWithArgs(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()),ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getString( methodItem.getThirdArg()),ValueConverter.getBoolean(methodItem.getFourthArg()),(String[])methodItem.getFifthArg());
		        	break;
		        case CTRL_CLICKED_D_3:
		        	pageTracker.commitControlClickOnPage(methodItem.getCreationTime(),  ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getString( methodItem.getSecondArg()),ValueConverter.getBoolean( methodItem.getThirdArg()));
		        	break;
		        case CTRL_CLICKED_D_4:
		        	pageTracker.commitControlClickOnPageWithArgs(methodItem.getCreationTime(),  ValueConverter.getString(methodItem.getFirstArg()), ValueConverter.getString( methodItem.getSecondArg()),ValueConverter.getBoolean( methodItem.getThirdArg()),(String[])methodItem.getFourthArg());
		        	break;
		        case CTRL_LONG_CLICKED_Q_4:
		        	pageTracker.commitControlExpose(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()),ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getString( methodItem.getThirdArg()),ValueConverter.getBoolean(methodItem.getFourthArg()));
		        	break;
		        case CTRL_LONG_CLICKED_Q_5:
		        	pageTracker.commitControlExposeWithArgs(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()),ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getString( methodItem.getThirdArg()),ValueConverter.getBoolean(methodItem.getFourthArg()),(String[])methodItem.getFifthArg());
		        	break;
		        case CTRL_LONG_CLICKED_D_3:
		        	pageTracker.commitControlExposeOnPage(methodItem.getCreationTime(), ValueConverter.getString( methodItem.getFirstArg()), ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getBoolean( methodItem.getThirdArg()));
		        	break;
		        case CTRL_LONG_CLICKED_D_4:
		        	pageTracker.commitControlExposeOnPageWithArgs(methodItem.getCreationTime(), ValueConverter.getString( methodItem.getFirstArg()), ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getBoolean( methodItem.getThirdArg()),(String[])methodItem.getFourthArg());
		        	break;
		        case ITEM_SELECTED_Q_5:
		        	pageTracker.commitControlSelect(methodItem.getCreationTime(),  ValueConverter.getString( methodItem.getFirstArg()), ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getString( methodItem.getThirdArg()), ValueConverter.getInt(methodItem.getFourthArg()), ValueConverter.getBoolean(methodItem.getFifthArg()));
		        	break;
		        case ITEM_SELECTED_Q_6:
		        	pageTracker.commitControlSelectWithArgs(methodItem.getCreationTime(),  ValueConverter.getString( methodItem.getFirstArg()), ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getString( methodItem.getThirdArg()), ValueConverter.getInt(methodItem.getFourthArg()), ValueConverter.getBoolean(methodItem.getFifthArg()), (String[])methodItem.getSixthArg());
		        	break;
		        case ITEM_SELECTED_D_4:
		        	pageTracker.commitControlSelectOnPage(methodItem.getCreationTime(),  ValueConverter.getString( methodItem.getFirstArg()), ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getInt( methodItem.getThirdArg()), ValueConverter.getBoolean(methodItem.getFourthArg()));
		        	break;
		        case ITEM_SELECTED_D_5:
		        	pageTracker.commitControlSelectOnPageWithArgs(methodItem.getCreationTime(),  ValueConverter.getString( methodItem.getFirstArg()), ValueConverter.getString( methodItem.getSecondArg()), ValueConverter.getInt( methodItem.getThirdArg()), ValueConverter.getBoolean(methodItem.getFourthArg()), (String[])methodItem.getFifthArg());
		        	break;
		        case PUSH_ARRIVE:
		        	pageTracker.commitPushArrive(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()));
		        	break;
		        case PUSH_DISPLAY:
		        	pageTracker.commitPushDisplay(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()));
		        	break;
		        case PUSH_VIEW:
		        	pageTracker.commitPushView(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()));
		            break;
		        case SEARCH_KEYWORD:
		        	pageTracker.commitSearch(methodItem.getCreationTime(),  ValueConverter.getString( methodItem.getFirstArg()), ValueConverter.getString( methodItem.getSecondArg()));
		            break;
		        case ON_CAUGH_EXCEPTION:
		        	// This case, and the session, key and URL cases below, pass no creation time,
		        	// so the tracker does not learn when the original call was made.
		        	pageTracker.commitException((Throwable) methodItem.getFirstArg());
		        	break;
		        case WEIBO_SHARE:
		        	pageTracker.commitWeiboShare(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()),ValueConverter.getString(methodItem.getSecondArg()));
		            break;
		        case USER_REGISTER:
		        	pageTracker.commitLogin(methodItem.getCreationTime(), ValueConverter.getString(methodItem.getFirstArg()));
		        	break;
		        case UPDATE_SESSION_PROPERTIES:
		        	// The first slot is cast directly, so anything other than Properties or null
		        	// throws and is logged.
		        	pageTracker.updateProperties((Properties)methodItem.getFirstArg());
		        	break;
		        case KEEP_KVS:
		        	pageTracker.setKeepKeys(ValueConverter.getString(methodItem.getFirstArg()), (String[])methodItem.getSecondArg());
		        	break;
		        case UNKEEP_KVS:
		        	pageTracker.removeKeepKeys(ValueConverter.getString(methodItem.getFirstArg()), (String[])methodItem.getSecondArg());
		        	break;
		        case PUT_KVS:
		        	pageTracker.setSessionValue(ValueConverter.getString(methodItem.getFirstArg()), methodItem.getSecondArg());
		        	break;
		        case CTRL_CLICKED_EASYTRACE_Q_1:
		        	// The first slot is read as an int for this commit and as a string for the H5
		        	// commit, with the second slot reused as the H5 payload.
		        	pageTracker.commitEvent(methodItem.getCreationTime(),ValueConverter.getInt(methodItem.getFirstArg()), methodItem.getSecondArg(),methodItem.getThirdArg(),methodItem.getFourthArg(),(String[])methodItem.getFifthArg());
		        	// also reported as an H5 event
		        	pageTracker.commitH5Event(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), methodItem.getSecondArg());
		            break;
		        case H5_EVENT:
					pageTracker.commitH5Event(methodItem.getCreationTime(),ValueConverter.getString(methodItem.getFirstArg()), methodItem.getSecondArg());
					break;
		        case ME_H5_SET_H5_URL:
		        	pageTracker.setH5Url(ValueConverter.getString(methodItem.getFirstArg()));
		        	break;
		        case UPDATE_NEXT_PAGE_PROPERTIES:
		        	// This case updates ConfigProperties rather than the tracker; the next entered page
		        	// takes them.
		        	ConfigProperties.getInstance().addProperties((Properties)methodItem.getFirstArg());
		        	break;
		        default:
		        	break;
				}
			}
		} catch(Exception e){
			// After logging, handleItem returns normally and the handler goes on to the next
			// message.
			e.printStackTrace();
			Logger.log(2, "HSHAQueue-Error", e.getMessage());
		}
	}

	/**
	 * Callers get the same tracker the handler thread writes to, so their use of it is not ordered
	 * with the queued items.
	 */
	public PageTracker getPageTracker() {
		return pageTracker;
	}
	

}
