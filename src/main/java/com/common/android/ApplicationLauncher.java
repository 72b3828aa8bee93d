/*
 * Finds activities that answer a launch intent and pass an evaluator, then builds an intent that
 * starts one of them. process asks the package manager for activities matching the intent, filters
 * each through the evaluator and hands matches to a consumer until it returns false; the find
 * methods collect up to a requested count. createIntentToStartActivity copies the template intent
 * and sets the chosen component and the new-task flag. The package-name constructor supplies an
 * evaluator that matches one package.
 */
package com.common.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Intent}内に含まれる、ユーザが指定した条件に合致したアプリケーションの起動をサポートするユーティリティクラス。
 * 
 * 検索条件は{@link ApplicationLauncher.ActivityEvaluator}として、各アプリケーションが持つ{@link ActivityInfo}
 * を引数にして渡す。
 *
 */
public class ApplicationLauncher {
	/**
	 * Default template of ACTION_MAIN with CATEGORY_LAUNCHER, so only launcher entry points are
	 * found.
	 */
	public final static Intent DEFAULT_LAUNCH_INTENT = new Intent();
	static {
		DEFAULT_LAUNCH_INTENT.setAction(Intent.ACTION_MAIN);
		DEFAULT_LAUNCH_INTENT.addCategory(Intent.CATEGORY_LAUNCHER);
	}


	private Context context;
	private Intent intent;
	private ActivityEvaluator evaluator;


	public static Intent createIntentToStartApplication(Context context, final String applicationPackageName) {
		ApplicationLauncher instance = new ApplicationLauncher(context, applicationPackageName);
		return instance.createIntentToStartActivity();
	}

	@SuppressWarnings("unused")
	private ApplicationLauncher() {}

	public ApplicationLauncher(Context context, final String applicationPackageName) {
		this(context, new ActivityEvaluator() {
			@Override
			public boolean isInterstingActivity(ActivityInfo activityInfo) {
				return activityInfo.packageName.equals(applicationPackageName);
			}
		});
	}

	public ApplicationLauncher(Context context, ActivityEvaluator evaluator) {
		this(context, DEFAULT_LAUNCH_INTENT, evaluator);
	}


	public ApplicationLauncher(Context context, Intent intent, ActivityEvaluator evaluator) {
		this.context = context;
		this.intent = intent;
		this.evaluator = evaluator;
	}


	public Intent createIntentToStartActivity() {
		return createIntentToStartActivity(findFirst());
	}

	public Intent createIntentToStartActivity(ActivityInfo activityInfo) {
		Intent intent;

		if (activityInfo == null) {
			intent = null;
		} else {
			// The template is cloned, so the stored intent is never changed here.
			intent = (Intent)this.intent.clone();
			intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
			// setFlags replaces any flags copied from the template with only
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public ActivityInfo findFirst() {
		List<ActivityInfo> result = findFirst(1);
		// Returns null when nothing matches.
		return result.size() > 0 ? result.get(0) : null;
	}


	public List<ActivityInfo> findAll() {
		return _find(-1);
	}


	public List<ActivityInfo> findFirst(int n) {
		// Zero or a negative count becomes 0, which returns an empty list; the unlimited value -1
		// is reached only through findAll.
		return _find(n <= 0 ? 0 : n);
	}


	private List<ActivityInfo> _find(final int n) {
		final List<ActivityInfo> buf = new ArrayList<ActivityInfo>();

		// A count of 0 skips the package manager query entirely.
		if (n != 0) {
			process(new Consumer() {
				public boolean consume(ActivityInfo activityInfo) {
					buf.add(activityInfo);
					// Returns false once the buffer reaches n, which stops process: n=1 stops
					// after the first match, and a negative n never stops.
					return n < 0 || buf.size() < n;
				}
			});
		}
		return buf;
	}


	private void process(Consumer consumer) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);
		if (infoList != null) {
			for (ResolveInfo ri : infoList) {
				if (evaluator.isInterstingActivity(ri.activityInfo)) {
					if (!consumer.consume(ri.activityInfo)) {
						break;
					}
				}
			}
		}
	}


	private interface Consumer {
		public boolean consume(ActivityInfo activityInfo);
	}


	public interface ActivityEvaluator {
		public boolean isInterstingActivity(ActivityInfo activityInfo);
	}
}
