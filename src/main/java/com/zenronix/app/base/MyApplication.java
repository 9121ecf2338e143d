/*
 * Holds process-wide state: the signed-in account, a shopping cart and a one-minute countdown.
 * Cart entries sit in a TreeMap with a quantity per package config, ordered by sort order. Each
 * mutating cart method broadcasts the number of distinct entries, which BaseActivity shows as its
 * badge. startCouting runs a Timer that broadcasts the remaining seconds and then a finish signal.
 * onCreate also sets up the global image loader.
 */
package com.zenronix.app.base;

import android.app.Application;
import android.content.Intent;

import com.zenronix.app.entities.ServicePackageConfig;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.ui.ActivityValidate;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class MyApplication extends Application {
	protected UserAccount account;
	protected Timer timer;
	protected boolean isCounting = false;// 60秒倒数正在进行
	/**
	 * Keys are compared only by getSort_order, so two configs with the same sort order share one
	 * entry.
	 */
	protected TreeMap<ServicePackageConfig, Integer> services;// 购物车选中单子
	protected int count;// 倒数计数

	@Override
	public void onCreate() {
		super.onCreate();
		// ImageLoader的设置
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2).diskCacheExtraOptions(300, 300, null)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO).threadPoolSize(5).memoryCache(new WeakMemoryCache())
				.build();
		ImageLoader.getInstance().init(config);

		// comparator is already set by field initialization when this runs.
		services = new TreeMap<ServicePackageConfig, Integer>(comparator);
	}

	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	/**
	 * Adds one to the quantity, starting at 1 for a new key; adding the same config twice stores
	 * 2.
	 */
	public void addService(ServicePackageConfig serv) {
		Integer original = services.get(serv);
		services.put(serv, original == null ? 1 : original + 1);
		sendUpdateBraodcast();
	}

	/**
	 * putAll replaces the quantities of existing keys rather than adding to them.
	 */
	public void addAllSerivces(Map<? extends ServicePackageConfig, ? extends Integer> services) {
		this.services.putAll(services);
		sendUpdateBraodcast();
	}

	public void removeAllSerivces() {
		this.services.clear();
		sendUpdateBraodcast();
	}

	/**
	 * Takes one off the quantity, so 2 becomes 1 and 1 removes the entry.
	 */
	public void removeService(ServicePackageConfig serv) {
		Integer original = services.get(serv);
		if (original == 1) {
			services.remove(serv);
		} else {
			services.put(serv, original - 1);
		}
		sendUpdateBraodcast();
	}

	private void sendUpdateBraodcast() {
		Intent updateCartBC = new Intent(BaseActivity.ACTION_UPDATE_SHOPPING_CART);
		// Sends distinct entries, not total quantity: two of one config count as 1.
		updateCartBC.putExtra(BaseActivity.ARG_CART_COUNT, services.size());
		getApplicationContext().sendBroadcast(updateCartBC);
	}

	/**
	 * Returns the live map, so changes made through it send no update broadcast.
	 */
	public Map<ServicePackageConfig, Integer> getServices() {
		return services;
	}

	public int getServiceCount(ServicePackageConfig serv) {
		Integer count = services.get(serv);

		return count != null && count != 0 ? count : 0;
	}

	/**
	 * 开启一个定时器用于计数，每一秒发送计数广播 此计数方法是基于秒的，无法基于分钟去计数
	 */
	public void startCouting() {
		isCounting = true;
		count = 60;
		timer = new Timer();
		// Runs at once and then every 1000 ms; the ticks broadcast 60 down to 0, which makes 61
		// elapse broadcasts before the finish tick.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Reached once 0 has been sent and count has dropped to -1; this clears isCounting
				// and stops both the task and the timer.
				if (count < 0) {
					isCounting = false;
					Intent finish = new Intent(ActivityValidate.ACTION_FINISH);
					sendBroadcast(finish);
					timer.cancel();
					cancel();
				} else {
					Intent elapse = new Intent(ActivityValidate.ACTION_ELPASE);
					elapse.putExtra(ActivityValidate.ARG_COUNT, count);
					sendBroadcast(elapse);
					count--;
				}
			}

		}, 0, 1000);
	}

	private Comparator<ServicePackageConfig> comparator = new Comparator<ServicePackageConfig>() {

		@Override
		public int compare(ServicePackageConfig lhs, ServicePackageConfig rhs) {
			return lhs.getSort_order().compareTo(rhs.getSort_order());
		}
	};

	public boolean isCounting() {
		return isCounting;
	}

	public int getCount() {
		return count;
	}

}
