package weldefen.android.billing;

import org.json.JSONObject;

import weldefen.android.utils.JSONUtils;

import java.io.Serializable;

/**
 * One package of the store, read from the pay proxy's package list. It travels between activities
 * as the "pack" intent extra, so the JSON is read into plain fields and not kept.
 */
public class GoldPackage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String desc;

	private double cost;

	private int golds;

	private String prouId;

	private int petId;

	/**
	 * URL-encoded, as the server sends it
	 */
	private String petName;

	/**
	 * 首次充值
	 */
	private boolean first;

	private int type;

	private int discount;

	private int energy;

	private int friendPoint;

	private int gameGold;

	private int bonus;

	private Event event;

	public GoldPackage(JSONObject json) {
		id = JSONUtils.getString(json, "id");
		name = JSONUtils.getString(json, "name");
		desc = JSONUtils.getString(json, "desc");
		cost = JSONUtils.getDouble(json, "cost");
		golds = JSONUtils.getInt(json, "golds");
		prouId = JSONUtils.getString(json, "prouId");
		petId = JSONUtils.getInt(json, "petId");
		petName = JSONUtils.getString(json, "petName");
		first = JSONUtils.getBoolean(json, "first");
		type = JSONUtils.getInt(json, "type");
		discount = JSONUtils.getInt(json, "discount");
		energy = JSONUtils.getInt(json, "energy");
		friendPoint = JSONUtils.getInt(json, "friendPoint");
		gameGold = JSONUtils.getInt(json, "gameGold");
		bonus = JSONUtils.getInt(json, "bonus");
		// A package without "event" gets an event that has already ended.
		event = new Event(JSONUtils.getLong(
				JSONUtils.build(JSONUtils.getString(json, "event")), "endTime"));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public double getCost() {
		return cost;
	}

	public int getGolds() {
		return golds;
	}

	public String getProuId() {
		return prouId;
	}

	public int getPetId() {
		return petId;
	}

	public String getPetName() {
		return petName;
	}

	public boolean isFirst() {
		return first;
	}

	public int getType() {
		return type;
	}

	public int getDiscount() {
		return discount;
	}

	public int getEnergy() {
		return energy;
	}

	public int getFriendPoint() {
		return friendPoint;
	}

	public int getGameGold() {
		return gameGold;
	}

	public int getBonus() {
		return bonus;
	}

	/**
	 * Never null.
	 */
	public Event getEvent() {
		return event;
	}

	/**
	 * The package's sale event: it runs until endTime (ms since epoch).
	 */
	public static class Event implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final long HOUR = 60L * 60 * 1000;

		private static final long DAY = 24 * HOUR;

		private long endTime;

		public Event(long endTime) {
			this.endTime = endTime;
		}

		/**
		 * 活动是否还未结束
		 */
		public boolean hasEvent() {
			return endTime > System.currentTimeMillis();
		}

		/**
		 * Whole days left, rounded up; 0 once the event has ended.
		 */
		public int leftDay() {
			return (int) roundUp(DAY);
		}

		/**
		 * Whole hours left, rounded up; 0 once the event has ended.
		 */
		public int leftHour() {
			return (int) roundUp(HOUR);
		}

		private long roundUp(long unit) {
			long left = endTime - System.currentTimeMillis();
			if (left <= 0) {
				return 0;
			}
			return (left + unit - 1) / unit;
		}
	}
}
