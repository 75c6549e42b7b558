/*
 * Tracks timing and count statistics by two routes. In debug and gray run modes, "offline"
 * duration events are kept in memory and handed to registered listeners once they finish. In every
 * other run mode, durations, counters, rates, warnings and measure registrations are forwarded to
 * UtClient or DoraemonUT. Offline events live in mDurationEvents, keyed by eventId or by
 * "eventType:eventSubType", with mEventsList recording key order; both are guarded by the
 * mDurationEvents lock. When listeners are notified of a finished event, the mListeners lock is
 * taken while the mDurationEvents lock is still held.
 */
package com.alibaba.doraemon.impl.statistics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.statistics.aggregate.DurationEvent;
import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.StatisticsListener;
import com.alibaba.wukong.auth.DimensionRules;
import com.alibaba.wukong.auth.DimensionValues;
import com.alibaba.wukong.auth.Measure;
import com.alibaba.wukong.auth.MeasureSet;
import com.alibaba.wukong.auth.MeasureValues;
import com.alibaba.wukong.auth.StatEvent;
import com.alibaba.wukong.auth.UtClient;
import com.laiwang.protocol.log.BizLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsImpl implements Statistics {

	private static final String TAG = "StatisticsImpl";

	/**
	 * Event id sent with DoraemonUT.commitEvent when recordStatistics is called with type 771.
	 */
	private static final int CUSTOM_STATISTIC_LOGIN_FAIL = 66301;
	/** commitWarnEvent 时使用的事件 id */
	private static final int WARN_EVENT_ID = 66306;

	/** offline 统计事件最大数量 */
	private static final int EVENT_MAX_SIZE = 20;

	/**
	 * Joins eventType and eventSubType into one map key; for example "login" and "net" give
	 * "login:net". The single-id and pair overloads share one map, so an eventId of "login:net"
	 * and the pair ("login", "net") address the same entry.
	 */
	private static final String KEY_SEPARATOR = ":";

	/**
	 * Type codes read by recordStatistics: 1 does nothing, 2 calls enterPage and 3 calls
	 * leavePage.
	 */
	public static final int CASE_TYPE_ACTIVITY = 1;
	public static final int CASE_TYPE_FRAGMENT = 2;
	public static final int CASE_TYPE_CUSTOM = 3;

	/**
	 * Listeners that receive finished offline duration events and user changes; guarded by its own
	 * lock.
	 */
	private final List<StatisticsListener> mListeners = new ArrayList<StatisticsListener>();

	/**
	 * Live offline duration events by key. Its monitor also guards mEventsList, so the two are
	 * always updated together.
	 */
	private final Map<String, DurationEvent> mDurationEvents = new HashMap<String, DurationEvent>();

	/**
	 * Tracked keys from oldest to newest start; used to evict the oldest entry once more than
	 * EVENT_MAX_SIZE are held.
	 */
	private final List<String> mEventsList = new ArrayList<String>();

	/**
	 * Used only to read the package name when deciding whether the UT guard throws or warns.
	 */
	private Context mContext;

	/**
	 * Hands the context to DoraemonUT before any other DoraemonUT call can run through this
	 * object.
	 */
	public StatisticsImpl(Context context) {
		DoraemonUT.setContext(context);
		this.mContext = context;
	}

	@Override
	public void initTBS(Application application, String ttid, int mode, String appKey, String appSecret) {
		DoraemonUT.init(application, ttid, mode, appKey, appSecret);
	}

	@Override
	public void uninitTBS() {
		DoraemonUT.uninit();
	}

	@Override
	public void setUid(String id) {
		DoraemonUT.setCurrentUserId(id);
	}

	@Override
	public String getUid() {
		return DoraemonUT.getCurrentUserId();
	}

	@Override
	public void startOffLineDurationStatistics(String eventId) {
		if (!TextUtils.isEmpty(eventId)) {
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {
				DurationEvent durationEvent = new DurationEvent(eventId);

				synchronized (mDurationEvents) {
					mDurationEvents.put(eventId, durationEvent);
					// Removing before adding keeps each key in the list once and moves a restarted
					// key to the end.
					mEventsList.remove(eventId);
					mEventsList.add(eventId);

					// The size can exceed the cap by one at most. For example, with 20 keys held,
					// a 21st start makes the size 21; the key at index 0 is then dropped from both
					// the list and the map.
					if (mEventsList.size() > EVENT_MAX_SIZE) {
						String tmpEvent = mEventsList.remove(0);
						mDurationEvents.remove(tmpEvent);
					}
				}

			}
		}
	}

	@Override
	public void endOffLineDurationStatistics(String eventId) {
		if (!TextUtils.isEmpty(eventId)) {
			// 只有debug和灰度模式才进行打点统计
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {

				synchronized (mDurationEvents) {
					DurationEvent durationEvent = mDurationEvents.get(eventId);

					if (durationEvent != null) {
						durationEvent.endEvent();
						
						if (durationEvent.mIsFinished && durationEvent.mUnFinishedCount == 0) {
							// Callbacks run while the mDurationEvents lock is still held, so
							// listener code runs with both locks held.
							synchronized (mListeners) {
								for (StatisticsListener lis : mListeners) {
									lis.onDurationEvent(durationEvent);
								}
							}
							
							// The entry is dropped only after every listener has been called;
							// later end calls on this id then find nothing and do nothing.
							mDurationEvents.remove(eventId);
							mEventsList.remove(eventId);
						}
					}
				}

			}
		}
	}

	@Override
	public void startOffLineSubDurationStatistics(String eventId, String subEventId) {
		if (!TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(subEventId)) {
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {
				synchronized (mDurationEvents) {
					DurationEvent durationEvent = mDurationEvents.get(eventId);

					if (durationEvent != null) {
						durationEvent.startSubEvent(subEventId);
					}
				}
			}
		}
	}

	@Override
	public void endOffLineSubDurationStatistics(String eventId, String subEventId) {
		if (!TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(subEventId)) {
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {
				synchronized (mDurationEvents) {
					DurationEvent durationEvent = mDurationEvents.get(eventId);

					if (durationEvent != null) {
						durationEvent.endSubEvent(subEventId);

						if (durationEvent.mIsFinished && durationEvent.mUnFinishedCount == 0) {
							synchronized (mListeners) {
								for (StatisticsListener lis : mListeners) {
									lis.onDurationEvent(durationEvent);
								}
							}
							
							mDurationEvents.remove(eventId);
							mEventsList.remove(eventId);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void startOffLineDurationStatistics(String eventType, String eventSubType) {
		if (!TextUtils.isEmpty(eventType) && !TextUtils.isEmpty(eventSubType)) {
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {
				DurationEvent durationEvent = new DurationEvent(eventType, eventSubType);

				String key = eventType + KEY_SEPARATOR + eventSubType;
				synchronized (mDurationEvents) {
					mDurationEvents.put(key, durationEvent);
					mEventsList.remove(key);
					mEventsList.add(key);

					if (mEventsList.size() > EVENT_MAX_SIZE) {
						String tmpEvent = mEventsList.remove(0);
						mDurationEvents.remove(tmpEvent);
					}
				}
			}
		}
	}

	@Override
	public void endOffLineDurationStatistics(String eventType, String eventSubType) {
		if (!TextUtils.isEmpty(eventType) && !TextUtils.isEmpty(eventSubType)) {
			// 只有debug和灰度模式才进行打点统计
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {
				String key = eventType + KEY_SEPARATOR + eventSubType;
				synchronized (mDurationEvents) {
					DurationEvent durationEvent = mDurationEvents.get(key);

					if (durationEvent != null) {
						durationEvent.endEvent();
						
						if (durationEvent.mIsFinished && durationEvent.mUnFinishedCount == 0) {
							synchronized (mListeners) {
								for (StatisticsListener lis : mListeners) {
									lis.onDurationEvent(durationEvent);
								}
							}
							mDurationEvents.remove(key);
							mEventsList.remove(key);
						}
					}
				}
			}
		}
	}

	@Override
	public void startOffLineSubDurationStatistics(String eventType, String eventSubType, String subEventId) {
		if (!TextUtils.isEmpty(eventType) && !TextUtils.isEmpty(eventSubType) && !TextUtils.isEmpty(subEventId)) {
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {
				String key = eventType + KEY_SEPARATOR + eventSubType;
				
				synchronized (mDurationEvents) {
					DurationEvent durationEvent = mDurationEvents.get(key);

					if (durationEvent != null) {
						durationEvent.startSubEvent(subEventId);
					}
				}
			}
		}
	}

	@Override
	public void endOffLineSubDurationStatistics(String eventType, String eventSubType, String subEventId) {
		if (!TextUtils.isEmpty(eventType) && !TextUtils.isEmpty(eventSubType) && !TextUtils.isEmpty(subEventId)) {
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {
				String key = eventType + KEY_SEPARATOR + eventSubType;
				synchronized (mDurationEvents) {
					DurationEvent durationEvent = mDurationEvents.get(key);

					if (durationEvent != null) {
						durationEvent.endSubEvent(subEventId);
						
						if (durationEvent.mIsFinished && durationEvent.mUnFinishedCount == 0) {
							synchronized (mListeners) {
								for (StatisticsListener lis : mListeners) {
									lis.onDurationEvent(durationEvent);
								}
							}
							mDurationEvents.remove(key);
							mEventsList.remove(key);
						}
					}
				}
			}
		}
	}

	@Override
	public void startOffLineSubDurationStatistics(String[] eventId, String subEventId) {
		if (null != eventId && eventId.length != 0 && !TextUtils.isEmpty(subEventId)) {
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {
				synchronized (mDurationEvents) {
					for (String key : eventId) {
						DurationEvent durationEvent = mDurationEvents.get(key);

						if (durationEvent != null) {
							durationEvent.startSubEvent(subEventId);
						}
					}
				}
			}
		}
	}

	@Override
	public void endOffLineSubDurationStatistics(String[] eventId, String subEventId) {
		if (null != eventId && eventId.length != 0 && !TextUtils.isEmpty(subEventId)) {
			int runMode = Doraemon.getRunningMode();

			if (runMode == Doraemon.MODE_DEBUG || runMode == Doraemon.MODE_GRAY) {
				synchronized (mDurationEvents) {
					for (String key : eventId) {
						DurationEvent durationEvent = mDurationEvents.get(key);

						if (durationEvent != null) {
							durationEvent.endSubEvent(subEventId);
							
							if (durationEvent.mIsFinished && durationEvent.mUnFinishedCount == 0) {
								synchronized (mListeners) {
									for (StatisticsListener lis : mListeners) {
										lis.onDurationEvent(durationEvent);
									}
								}
								mDurationEvents.remove(key);
								mEventsList.remove(key);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void removeOffLineDurationStatistics(String eventId) {
		if (!TextUtils.isEmpty(eventId)) {
			synchronized (mDurationEvents) {
				mDurationEvents.remove(eventId);
				mEventsList.remove(eventId);
			}
		}
	}

	@Override
	public void startDurationStatistics(String module, String monitorPoint, String measure) {
		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			// UT guard: when DoraemonUT.sHasUTPkg is false, the call throws if the app package
			// equals DoraemonUT.DD_PACKAGE. In any other app it logs a warning and returns without
			// recording.
			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.DurationStatistics.begin(module, monitorPoint, measure);
		}
	}

	@Override
	public void endDurationStatistics(String module, String monitorPoint, String measure) {
		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.DurationStatistics.end(module, monitorPoint, measure);
		}
	}

	@Override
	public void commitCountEvent(String module, String monitorPoint, double measure) {

		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {
			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.CounterStatistics.commit(module, monitorPoint, measure);
		}
	}

	@Override
	public void commitCountEvent(String module, String monitorPoint, String measure, double value) {

		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.CounterStatistics.commit(module, monitorPoint, measure, value);
		}
	}

	@Override
	public void commitRateSuccess(String module, String monitorPoint) {
		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.RateStatistics.success(module, monitorPoint);
		}
	}

	@Override
	public void commitRateFail(String module, String monitorPoint, String errorCode, String errorMsg) {
		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.RateStatistics.fail(module, monitorPoint, errorCode, errorMsg);
		}
	}

	@Override
	public void commitRateSuccess(String module, String monitorPoint, String arg) {
		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.RateStatistics.success(module, monitorPoint, arg);
		}
	}

	@Override
	public void commitRateFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg) {
		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.RateStatistics.fail(module, monitorPoint, arg, errorCode, errorMsg);
		}
	}

	@Override
	public void registerMeasure(String module, String monitorPoint, String measureName) {
		if (!DoraemonUT.sHasUTPkg) {
			if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
				return;
			}
		}

		MeasureSet measureSet = MeasureSet.create();
		Measure measure = new Measure(measureName);
		measureSet.addMeasure(measure);
		UtClient.register(module, monitorPoint, measureSet);
	}

	@Override
	public void register(String module, String monitorPoint, MeasureSet measures) {
		if (!DoraemonUT.sHasUTPkg) {
			if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
				return;
			}
		}

		UtClient.register(module, monitorPoint, measures);
	}

	@Override
	public void register(String module, String monitorPoint, MeasureSet measures, DimensionRules dimemsions) {
		if (!DoraemonUT.sHasUTPkg) {
			if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
				return;
			}
		}

		UtClient.register(module, monitorPoint, measures, dimemsions);
	}

	@Override
	public void commit(String module, String monitorPoint, DimensionValues dimensionValues, MeasureValues measureValues) {

		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.DurationStatistics.commit(module, monitorPoint, dimensionValues, measureValues);
		}
	}

	@Override
	public void commit(String module, String monitorPoint, DimensionValues dimensionValues, double measure) {

		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.DurationStatistics.commit(module, monitorPoint, dimensionValues, measure);
		}
	}

	@Override
	public void commit(String module, String monitorPoint, double measure) {
		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			UtClient.DurationStatistics.commit(module, monitorPoint, measure);
		}
	}

	@Override
	public void commitWarnEvent(String module, String monitorPoint, String errorCode, double value) {
		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		// 只有在线和灰度环境才进行打点统计
		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			DoraemonUT.commitPerfEvent(module, WARN_EVENT_ID, monitorPoint, errorCode, value);
		}
	}

	@Override
	public void commitWarnEvent(String module, String monitorPoint, String errorCode, double value, String[] args) {
		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
			return;
		}

		// 只有在线和灰度环境才进行打点统计
		if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

			if (!DoraemonUT.sHasUTPkg) {
				if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
					throw new RuntimeException("please add UT module !");
				} else {
					DoraemonLog.w(TAG, "please add UT module");
					return;
				}
			}

			DoraemonUT.commitPerfEvent(module, WARN_EVENT_ID, monitorPoint, errorCode, value, args);
		}
	}

	@Override
	public void commitFaultEvent(int errorCode) {
		DoraemonLog.d("FaultEvent", "fault event errorCode ====>" + errorCode);
		BizLogger.logErrCode(errorCode);
	}

	@Override
	public void recordStatistics(int type, String name, String... args) {
		switch (type) {
			case CASE_TYPE_ACTIVITY:
				break;
			case CASE_TYPE_FRAGMENT:
				// A null or empty args array falls back to the one-argument enterPage.
				if (args != null && args.length > 0) {
					DoraemonUT.enterPage(name, args[0]);
				} else {
					DoraemonUT.enterPage(name);
				}
				break;
			case CASE_TYPE_CUSTOM:
				if (args != null && args.length > 0) {
					DoraemonUT.leavePage(name, args[0]);
				} else {
					DoraemonUT.leavePage(name);
				}
				break;
			case 513: // cur page and button
				// The whole args array is passed through unchanged.
				DoraemonUT.ctrlClicked(name, args);
				break;
			case 514: // cur page and index
				// Empty args give index 0. Otherwise args[0] must parse as an int, or
				// Integer.parseInt throws NumberFormatException.
				int n = 0;
				if (args.length > 0) {
					n = Integer.parseInt(args[0]);
				}
				DoraemonUT.itemClicked(name, n);
				break;
			case 769: {
				// The account update always runs. Listeners are told only when name is non-empty.
				DoraemonUT.updateUserAccount(name);
				if (!TextUtils.isEmpty(name)) {
					synchronized (mListeners) {
						if (mListeners.size() > 0) {
							for (StatisticsListener listener : mListeners) {
								listener.onUserChanged(name);
							}
						}
					}
				}
			}
				break;
			// Passes name to DoraemonUT.userRegister; listeners are not told.
			case 770:
				DoraemonUT.userRegister(name);
				break;
			case 771:
				// Requires args to hold at least one element; its first element is sent with the
				// login-fail event id.
				DoraemonUT.commitEvent(CUSTOM_STATISTIC_LOGIN_FAIL, name, args[0]);
				break;
			default:
				break;
		}
	}

	@Override
	public void uploadStatistics() {
		if (!DoraemonUT.sHasUTPkg) {
			if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
				return;
			}
		}

		DoraemonUT.forceUpload();
	}

	@Override
	public AtomStatistics getAtomStatistics() {
		return new AtomStatistics() {

			// Holds the event from the last start on this object. A second start replaces it
			// without ending the first.
			StatEvent transaction = null;

			@Override
			public void startDurationStatistics(String module, String monitorPoint, String measure) {
				if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
					return;
				}

				if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

					if (!DoraemonUT.sHasUTPkg) {
						if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
							throw new RuntimeException("please add UT module !");
						} else {
							DoraemonLog.w(TAG, "please add UT module");
							return;
						}
					}

					// A new StatEvent is created on each start and begun with the given measure.
					transaction = UtClient.DurationStatistics.createStatEvent(module, monitorPoint);
					transaction.begin(measure);
				}
			}

			@Override
			public void endDurationStatistics(String module, String monitorPoint, String measure) {
				if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
					return;
				}

				if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG) {

					if (!DoraemonUT.sHasUTPkg) {
						if (DoraemonUT.DD_PACKAGE.equals(mContext.getPackageName())) {
							throw new RuntimeException("please add UT module !");
						} else {
							DoraemonLog.w(TAG, "please add UT module");
							return;
						}
					}

					// Ending with no earlier start on this object does nothing. The stored event
					// is not cleared, so a repeated end reaches the same event again.
					if (transaction != null) {
						transaction.end(measure);
					}
				}
			}
		};
	}

	@Override
	public void registerStatisticsListener (StatisticsListener lis) {
		synchronized (mListeners) {
			mListeners.add (lis);
		}
	}
	
	@Override
	public void unregisterStatisticsListener (StatisticsListener lis) {
		synchronized (mListeners) {
			mListeners.remove(lis);
		}
	}
}
