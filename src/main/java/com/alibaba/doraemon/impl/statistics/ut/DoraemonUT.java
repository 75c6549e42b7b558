/*
 * Forwards tracking, page, user and performance calls to kb and fx, but only when a class-loading
 * probe finds both. The static block sets sHasUTPkg once at class load; each forwarding method
 * first checks it and, when it is false, throws a RuntimeException if the host package equals
 * DD_PACKAGE or otherwise only logs a warning. Apart from init, which reads the package from its
 * Application argument, this guard dereferences sContext, so setContext must run before any other
 * guarded call. The user id stored by setCurrentUserId is shared state that the page methods
 * prepend to their parameters.
 */
package com.alibaba.doraemon.impl.statistics.ut;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.wukong.auth.fx;
import com.alibaba.wukong.auth.ka;
import com.alibaba.wukong.auth.kb;

import java.util.Properties;

public class DoraemonUT {

	public static final String DD_PACKAGE = "com.alibaba.android.rimet";

	private static final String TAG = "DoraemonUT";

	private static Context sContext = null;

	public static boolean sHasUTPkg = false;
	
	private static String sCurrentUserId = null;
	
	private static int MOTU_FG_INTERVAL = 10 * 60;

	static {
		// Both classes are looked up by name, so a missing one raises ClassNotFoundException,
		// which is caught and leaves the flag false instead of failing class loading.
		try {
			Class utAnalytics = Class.forName("com.alibaba.wukong.auth.kb");
			Class motuFgManager = Class.forName("com.alibaba.wukong.auth.fx");

			if (utAnalytics != null && motuFgManager != null) {
				sHasUTPkg = true;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			sHasUTPkg = false;
		}
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	public static void customEventBegin(String eventId, Properties properties) {
		if (false == sHasUTPkg) {
			// Without the module the host package decides: the DD_PACKAGE app fails fast, any
			// other app only logs and the call is dropped.
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			// Unlike the click, page, uninit and upload methods, this forwarding call has no try,
			// so an exception from kb.c.a reaches the caller.
			kb.c.a(eventId, properties);
		}
	}

	public static void customEventEnd(String eventId, Properties properties) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			kb.c.b(eventId, properties);
		}
	}

	public static void ctrlClicked(String controlName, String... keyValue) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			// Any Throwable from the call is printed and swallowed, so a tracking failure never
			// propagates to the caller.
			try {
				kb.a.a(ka.Button, controlName, keyValue);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
	}

	public static void itemClicked(String name, int index) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			try {
				kb.d
						.a(ka.Button, name,
								index);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
	}
	
	/**
	 * Only stored here; updateUserAccount does not set it, so page calls carry a user id only
	 * after this is called with a non-empty value.
	 */
	public static void setCurrentUserId(String userId) {
		sCurrentUserId = userId;
	}
	
	public static String getCurrentUserId() {
		return sCurrentUserId;
	}

	public static void enterPage(String spmBName) {
		// Delegates with null params, which ends up as just the userId prefix when a user id is
		// set, or is passed on as null otherwise.
		enterPage(spmBName, null);
	}

	public static void enterPage(String spmBName, String params) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			try {
				// Example: user id "42" with params "a=1" sends "userId=42,a=1"; with null or
				// empty params it sends "userId=42"; a null or empty user id sends params
				// unchanged, possibly null.
				if (TextUtils.isEmpty(sCurrentUserId)) {
					kb.a.a(spmBName, params);
				} else {
					String prms = "userId=" + sCurrentUserId;
					if (!TextUtils.isEmpty(params)) {
						prms += "," + params;
					}
					
					kb.a.a(spmBName, prms);
				}
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
	}

	public static void leavePage(String spmBName) {
		leavePage(spmBName, null);
	}

	public static void leavePage(String spmBName, String params) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			try {
				// Same prefix rule as enterPage, so the enter and leave calls for one page carry
				// the same userId prefix while the stored id is unchanged.
				if (TextUtils.isEmpty(sCurrentUserId)) {
					kb.a.b(spmBName, params);
				} else {
					String prms = "userId=" + sCurrentUserId;
					if (!TextUtils.isEmpty(params)) {
						prms += "," + params;
					}
					
					kb.a.b(spmBName, prms);
				}
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
	}

	public static void commitEvent(int level, Object arg1, Object arg2) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			// Not wrapped in try, so exceptions from this call reach the caller.
			kb.c.commitEvent(level, arg1, arg2);
		}
	}
	
	/**
	 * StrictMode exists from API level 9, which this annotation marks for the method.
	 */
	@TargetApi(9)
	public static void init(Application application, String ttid,
							int runningMode, String appKey, String appSecret) {

		if (false == sHasUTPkg) {
			// Reads the package from the application argument rather than sContext, so init works
			// even if setContext was never called.
			if (DD_PACKAGE.equals(application.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {

			try {
				// This check and the one in finally use the global Doraemon.getRunningMode(),
				// while the kb and fx branches below use the runningMode argument, so the two can
				// differ; in debug the VM policy is emptied during startup and the finally block
				// installs the leak-detecting policy whether or not startup threw.
				if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
					StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
							.build());
				}

				// All steps share one try, so the first exception skips every later step,
				// including the fx setup, and is only printed.
				kb.k(application);
				kb.b.dE();
				kb.b.dF();

				if (runningMode == Doraemon.MODE_DEBUG) {
					kb.dy();
					kb.b.dD();
				}

				kb.aj(ttid);
				// The start gives no secret, so the built-in one stands in for it.
				kb.o(appKey, TextUtils.isEmpty(appSecret) ? "123456" : appSecret);
				kb.dz();

				kb.init();

				fx.init(application);
				// 10 * 1000 gives 10000; MOTU_FG_INTERVAL gives 10 * 60 = 600; both are passed as
				// given.
				fx.u(1000 * 10);
				fx.t(MOTU_FG_INTERVAL);
				if (runningMode == Doraemon.MODE_RELEASE) {
					fx.f(false);
				}

			} catch (Throwable tr) {
				tr.printStackTrace();
			} finally {
				if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
					// Detection widens with SDK level: below 11 only leaked SQLite objects, 11 to
					// 15 also leaked closables, 16 and up also leaked registrations; each
					// violation is logged.
					if (Build.VERSION.SDK_INT < 11) {
						StrictMode
								.setVmPolicy(new StrictMode.VmPolicy.Builder()
										.detectLeakedSqlLiteObjects()
										.penaltyLog().build());
					} else if (Build.VERSION.SDK_INT < 16) {
						StrictMode
								.setVmPolicy(new StrictMode.VmPolicy.Builder()
										.detectLeakedSqlLiteObjects()
										.detectLeakedClosableObjects()
										.penaltyLog().build());
					} else {
						StrictMode
								.setVmPolicy(new StrictMode.VmPolicy.Builder()
										.detectLeakedSqlLiteObjects()
										.detectLeakedClosableObjects()
										.detectLeakedRegistrationObjects()
										.penaltyLog().build());
					}
				}
			}
		}
	}

	public static void uninit() {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			try {
				kb.uninit();
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
	}

	public static void updateUserAccount(String userId) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			// Null or empty ids are skipped without any log, and sCurrentUserId is left untouched.
			if (!TextUtils.isEmpty(userId))
				kb.updateUserAccount(userId);
		}
	}

	public static void userRegister(String nick) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			// Null or empty nicknames are skipped without any log.
			if (!TextUtils.isEmpty(nick))
				kb.userRegister(nick);
		}
	}

	public static void forceUpload() {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			try {
				kb.a.forceUpload();
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
	}

	public static void commitPerfEvent(String page, int onceTime, Object arg1,
			Object arg2, Object arg3, String... args) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			// Not wrapped in try, so exceptions from this call reach the caller.
			kb.c.a(page, onceTime, arg1, arg2, arg3,
					args);
		}
	}

	public static void commitPerfEvent(String page, int onceTime, Object arg1,
			Object arg2, Object arg3) {
		if (false == sHasUTPkg) {
			if (DD_PACKAGE.equals(sContext.getPackageName())) {
				throw new RuntimeException("please add UT module !");
			} else {
				DoraemonLog.w(TAG, "please add UT module");
			}
		} else {
			// Passes an empty array so the varargs overload gets non-null args; that overload
			// repeats the module check before forwarding.
			commitPerfEvent(page, onceTime, arg1, arg2, arg3,
					new String[0]);
		}
	}
}
