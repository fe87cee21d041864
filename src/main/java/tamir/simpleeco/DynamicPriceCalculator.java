/*
 * Computes proposed sell-price changes for one market cycle without touching the price map. A
 * server-wide multiplier comes from economyMultiplier, which combines wealth checkpoints,
 * player-count confidence, wealth distribution and money flow. For each item, that multiplier is
 * weighted and combined with a supply/demand factor to give a target price. The price then moves
 * only part of the way toward the target, limited per cycle and kept between a floor and a
 * ceiling. The floor is the original price or the rule minimum, whichever is higher.
 * repairBelowOriginalPrices runs only the floor check.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicPriceCalculator {

	public static List<PriceChangeResult> calculate(
			EconomySnapshot snapshot,
			Map<String, Long> prices,
			EconomyBotConfig config
	) {
		List<PriceChangeResult> changes = new ArrayList<>();
		if (snapshot == null || prices == null || config == null) return changes;

		config.fix();

		double serverMultiplier = economyMultiplier(snapshot, config);
		// The computed multiplier is written back into the snapshot as a side effect.
		snapshot.economyMultiplier = serverMultiplier;

		for (Map.Entry<String, Long> entry : prices.entrySet()) {
			String itemId = entry.getKey();
			if (itemId == null || config.isBlacklisted(itemId)) continue;

			EconomyBotConfig.ItemRule rule = config.rule(itemId);
			long originalPrice = config.originalPrice(itemId);

			if (originalPrice <= 0) continue;

			// The floor is never below the original price, whatever the rule's minimum says.
			long minimumPrice = Math.max(originalPrice, rule.minimumPrice);
			long maximumPrice = maximumPrice(originalPrice, minimumPrice, rule, config);
			long currentPrice = nonNegative(entry.getValue());

			// A price below the floor is raised straight to the floor. This happens even for
			// frozen or non-dynamic items, since it runs before those checks.
			if (currentPrice < minimumPrice) {
				changes.add(new PriceChangeResult(itemId, currentPrice, minimumPrice, rule.category));
				continue;
			}

			if (!config.allowSellPriceChanges || config.isFrozen(itemId) || !rule.dynamic || rule.changeWeight <= 0) {
				continue;
			}

			// The weight scales the distance from 1.0. For example, a server multiplier of 1.4
			// with weight 0.5 gives 1.2. The lower clamp of 1.0 means the economy factor alone
			// never pushes a target below the original price.
			double itemEconomyMultiplier = 1.0 + ((serverMultiplier - 1.0) * rule.changeWeight);
			itemEconomyMultiplier = finiteClamp(itemEconomyMultiplier, 1.0, config.maximumPriceMultiplier, 1.0);

			double supplyMultiplier = supplyMultiplier(snapshot, itemId, config);
			// The supply factor can be below 1, but safePrice still keeps the target inside the
			// floor and ceiling.
			long targetPrice = safePrice(originalPrice * itemEconomyMultiplier * supplyMultiplier, minimumPrice, maximumPrice);
			long difference = targetPrice - currentPrice;
			if (difference == 0) continue;

			// Moves only a fraction of the gap. With target 150, current 100 and smoothing 0.25,
			// the movement is 12.5, which rounds to 13.
			long movement = roundedMovement(difference, config.priceSmoothingFactor);

			long maximumIncrease = percentageLimit(currentPrice, config.maximumIncreasePerCycle);
			long maximumDecrease = percentageLimit(currentPrice, config.maximumDecreasePerCycle);
			// With current 100 and a maximum increase of 0.1, the cap is 10, so a movement of 13
			// becomes 10.
			movement = Math.max(-maximumDecrease, Math.min(maximumIncrease, movement));

			long newPrice = safeAdd(currentPrice, movement);
			newPrice = Math.max(minimumPrice, Math.min(maximumPrice, newPrice));

			if (newPrice > 0 && newPrice != currentPrice) {
				changes.add(new PriceChangeResult(itemId, currentPrice, newPrice, rule.category));
			}
		}

		return changes;
	}

	public static List<PriceChangeResult> repairBelowOriginalPrices(
			Map<String, Long> prices,
			EconomyBotConfig config
	) {
		List<PriceChangeResult> repairs = new ArrayList<>();
		if (prices == null || config == null) return repairs;

		config.fix();

		for (Map.Entry<String, Long> entry : prices.entrySet()) {
			String itemId = entry.getKey();
			if (itemId == null || config.isBlacklisted(itemId)) continue;

			EconomyBotConfig.ItemRule rule = config.rule(itemId);
			long originalPrice = config.originalPrice(itemId);

			if (originalPrice <= 0) continue;

			long floor = Math.max(originalPrice, rule.minimumPrice);
			long current = nonNegative(entry.getValue());

			if (current < floor) {
				repairs.add(new PriceChangeResult(itemId, current, floor, rule.category));
			}
		}

		return repairs;
	}

	/**
	 * Returns 1.0 without a snapshot or config. The result is always clamped between 1.0 and
	 * maximumPriceMultiplier.
	 */
	public static double economyMultiplier(EconomySnapshot snapshot, EconomyBotConfig config) {
		if (snapshot == null || config == null) return 1.0;

		config.fix();

		double balance = EconomyAnalyzer.effectiveWealth(snapshot, config);
		double checkpointMultiplier = checkpointMultiplier(balance, config);

		// Confidence rises from 0.25 with no players to 1.0 at fullConfidencePlayerCount. For
		// example, 25 of 100 players gives sqrt 0.5, so confidence is 0.25 + 0.375 = 0.625.
		double confidence = 0.25 + (0.75 * Math.min(
				1.0,
				Math.sqrt((double) Math.max(0, snapshot.playerCount) / config.fullConfidencePlayerCount)
		));
		double confirmedMultiplier = 1.0 + ((checkpointMultiplier - 1.0) * confidence);

		double wealthyShare = finiteClamp(snapshot.smoothedWealthyPlayerPercentage, 0.0, 1.0, 0.0);
		double highWealthScore = finiteClamp(snapshot.smoothedHighWealthScore, 0.0, 1.0, 0.0);
		// Squaring the wealthy share keeps a small wealthy minority from adding much. A share of
		// 0.2 contributes only 0.02.
		double distributionScore = (wealthyShare * wealthyShare * 0.50) + (highWealthScore * 0.50);
		double distributionMultiplier = 1.0 + (config.wealthyPlayerBoost * 0.25 * distributionScore * confidence);

		// Net outflow can pull this factor below 1, but the final clamp never lets the product
		// drop under 1.0.
		double flowMultiplier = 1.0 + (finiteClamp(snapshot.smoothedNetMoneyFlowRatio, -1.0, 1.0, 0.0) * config.moneyFlowStrength);

		return finiteClamp(
				confirmedMultiplier * distributionMultiplier * flowMultiplier,
				1.0,
				config.maximumPriceMultiplier,
				1.0
		);
	}

	/**
	 * The imbalance is (demand − supply) / volume. Supply 30 and demand 10 give −0.5; scaled by
	 * strength and clamped, this lowers the target. With no trades at all, the factor is neutral.
	 */
	static double supplyMultiplier(EconomySnapshot snapshot, String itemId, EconomyBotConfig config) {
		if (!config.useSupplyDemand || config.maximumSupplyAdjustment <= 0) return 1.0;

		long supply = nonNegative(snapshot.itemSupply.get(itemId));
		long demand = nonNegative(snapshot.itemDemand.get(itemId));
		if (supply == 0 && demand == 0) return 1.0;

		double volume = (double) supply + demand;
		double imbalance = ((double) demand - supply) / Math.max(1.0, volume);
		double adjustment = finiteClamp(
				imbalance * config.supplyDemandStrength,
				-config.maximumSupplyAdjustment,
				config.maximumSupplyAdjustment,
				0.0
		);

		return finiteClamp(
				1.0 + adjustment,
				1.0 - config.maximumSupplyAdjustment,
				1.0 + config.maximumSupplyAdjustment,
				1.0
		);
	}

	/**
	 * Walks the checkpoints in list order and interpolates toward the first one whose median is at
	 * least the balance. The first segment is linear from zero; later segments are on a log10
	 * scale. Past the last checkpoint, it extrapolates using the slope of the last two, never
	 * below the last target and never above maximumPriceMultiplier.
	 */
	private static double checkpointMultiplier(double balance, EconomyBotConfig config) {
		if (!Double.isFinite(balance) || balance <= 0 || config.wealthCheckpoints.isEmpty()) return 1.0;

		double previousBalance = 0.0;
		double previousMultiplier = 1.0;

		for (EconomyBotConfig.WealthCheckpoint checkpoint : config.wealthCheckpoints) {
			if (balance <= checkpoint.medianBalance) {
				double position;

				if (previousBalance <= 0.0) {
					position = checkpoint.medianBalance <= 0
							? 1.0
							: balance / checkpoint.medianBalance;
				} else {
					double from = Math.log10(1.0 + previousBalance);
					double to = Math.log10(1.0 + checkpoint.medianBalance);
					position = to <= from
							? 1.0
							: (Math.log10(1.0 + balance) - from) / (to - from);
				}

				position = finiteClamp(position, 0.0, 1.0, 0.0);
				// Smoothstep eases the ends of each segment. A position of 0.25 gives 0.15625, and
				// 0.5 stays 0.5.
				double smoothPosition = position * position * (3.0 - (2.0 * position));
				return previousMultiplier
						+ ((checkpoint.targetMultiplier - previousMultiplier) * smoothPosition);
			}

			previousBalance = checkpoint.medianBalance;
			previousMultiplier = checkpoint.targetMultiplier;
		}

		int size = config.wealthCheckpoints.size();
		if (size < 2) return previousMultiplier;

		EconomyBotConfig.WealthCheckpoint last = config.wealthCheckpoints.get(size - 1);
		EconomyBotConfig.WealthCheckpoint beforeLast = config.wealthCheckpoints.get(size - 2);

		double logSpan = Math.log10(1.0 + last.medianBalance) - Math.log10(1.0 + beforeLast.medianBalance);
		if (logSpan <= 0) return previousMultiplier;

		double multiplierPerLogUnit = (last.targetMultiplier - beforeLast.targetMultiplier) / logSpan;
		double extraLog = Math.log10(1.0 + balance) - Math.log10(1.0 + last.medianBalance);

		return Math.min(
				config.maximumPriceMultiplier,
				last.targetMultiplier + Math.max(0.0, extraLog * multiplierPerLogUnit)
		);
	}

	private static long maximumPrice(
			long originalPrice,
			long minimumPrice,
			EconomyBotConfig.ItemRule rule,
			EconomyBotConfig config
	) {
		// The global ceiling is the original price times maximumPriceMultiplier, never below the
		// floor.
		long globalMaximum = safePrice(originalPrice * config.maximumPriceMultiplier, minimumPrice, Long.MAX_VALUE);
		// A rule maximum of zero or less means no per-item cap.
		long itemMaximum = rule.maximumPrice <= 0
				? globalMaximum
				: Math.max(minimumPrice, rule.maximumPrice);

		return Math.max(minimumPrice, Math.min(globalMaximum, itemMaximum));
	}

	private static long percentageLimit(long currentPrice, double rate) {
		// A zero price gets a limit of 1 so it can still move.
		if (currentPrice <= 0) return 1;

		double value = currentPrice * rate;
		if (!Double.isFinite(value) || value >= Long.MAX_VALUE) return Long.MAX_VALUE;

		// Each limit is at least 1. A price of 5 at rate 0.1 gives 0.5, which floors to 0 and is
		// raised to 1.
		return Math.max(1L, (long) Math.floor(value));
	}

	private static long roundedMovement(long difference, double smoothingFactor) {
		double value = difference * smoothingFactor;
		if (!Double.isFinite(value)) return difference > 0 ? Long.MAX_VALUE : -Long.MAX_VALUE;

		long movement = Math.round(value);
		// Any non-zero gap moves the price by at least one unit, so small gaps still close instead
		// of rounding to no change.
		if (movement == 0) return difference > 0 ? 1 : -1;
		return movement;
	}

	private static long safePrice(double value, long minimum, long maximum) {
		if (!Double.isFinite(value)) return minimum;
		// Bounds are checked before rounding, so huge values never reach Math.round.
		if (value >= maximum) return maximum;
		if (value <= minimum) return minimum;
		return Math.max(minimum, Math.min(maximum, Math.round(value)));
	}

	private static long nonNegative(Long value) {
		return value == null ? 0L : Math.max(0L, value);
	}

	private static long safeAdd(long value, long delta) {
		if (delta > 0 && value > Long.MAX_VALUE - delta) return Long.MAX_VALUE;
		// Subtraction stops at zero instead of going negative.
		if (delta < 0 && value < -delta) return 0L;
		return value + delta;
	}

	private static double finiteClamp(double value, double min, double max, double fallback) {
		// NaN or infinite values are replaced by the fallback before clamping.
		if (!Double.isFinite(value)) value = fallback;
		return Math.max(min, Math.min(max, value));
	}
}
