/*
 * Holds one moment's economy statistics as public mutable fields: balance totals and averages with
 * smoothed counterparts, player counts, money flow, the price multiplier and inflation label, and
 * per-item supply, demand and before and after prices. It has no behaviour of its own, so whatever
 * fills it sets each field directly.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EconomySnapshot {
    public long timestampMillis;

    public long totalMoney;
    public long averageBalance;
    public long medianBalance;
    public long robustAverageBalance;
    public long smoothedAverageBalance;
    public long smoothedMedianBalance;
    public long smoothedRobustAverageBalance;

    public int playerCount;
    public int inactivePlayerCount;
    public int excludedPlayerCount;
    public int wealthyPlayerCount;
    public double wealthyPlayerPercentage;
    public double smoothedWealthyPlayerPercentage;
    public double highWealthScore;
    public double smoothedHighWealthScore;
    public Map<Long, Integer> highWealthPlayerCounts = new LinkedHashMap<>();

    public long moneyEntering;
    public long moneyRemoved;
    public long netMoneyFlow;

    public long activeCumulativeEarned;
    public long activeCumulativeSpent;

    public double netMoneyFlowRatio;
    public double smoothedNetMoneyFlowRatio;

    /**
     * Starts at 1.0, and inflationLevel starts at NORMAL, so a snapshot whose pricing fields are
     * never set reads as unchanged.
     */
    public double economyMultiplier = 1.0;
    public double inflationRatio;
    public String inflationLevel = "NORMAL";
    public int changedPrices;

    /**
     * These maps are LinkedHashMaps, so iterating them follows the order entries were put in.
     */
    public Map<String, Long> itemSupply = new LinkedHashMap<>();
    public Map<String, Long> itemDemand = new LinkedHashMap<>();
    public Map<String, Long> pricesBefore = new LinkedHashMap<>();
    public Map<String, Long> pricesAfter = new LinkedHashMap<>();
    public List<PriceChangeResult> changes = new ArrayList<>();
}
