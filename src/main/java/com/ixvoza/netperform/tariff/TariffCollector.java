/*
 * Validates a caller's list of tariff records, drops duplicates and persists the rest as one
 * SharedMessage tagged "ti". Each record's appendDetails builds its part of the payload. Every
 * call that passes the data collection check is logged through ReportExtras.logApiCall with its
 * start and end times.
 */
package com.ixvoza.netperform.tariff;

import com.tm.monitoring.Monitor;
import com.tm.consent.SharedMessage;
import com.tm.tasklog.ReportExtras;
import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.List;

public class TariffCollector {
	public static boolean addTariffInformation(List<TariffInfo> tariffList) {
		long start = ReportExtras.getElapsedRealtime();

		if (!NetPerformContext.isDataCollectionActive()) {
			return false;
		}

		// Only 1 to 10 records are accepted; otherwise the reason, such as "list size=11", is
		// logged and false is returned.
		if (tariffList == null || tariffList.isEmpty() || tariffList.size() > 10) {
			ReportExtras.logApiCall("TariffCollector",
									"addTariffInformation",
									(tariffList == null) ? ("error:" + "list is null") :
									tariffList.isEmpty() ? ("error:" + "empty list") : tariffList.size() > 10 ?
									("error:" + "list size=" + tariffList.size()) : "error:",
									start,
									ReportExtras.getElapsedRealtime());
			return false;
		}

		try {
			List<TariffInfo> cleanedTariffList = removeDuplicates(tariffList);
			sendTariffs(cleanedTariffList);

		} catch (Exception e) {
			Monitor.logError(e);

			return false;

		} finally {
			// Runs on both success and failure; the logged size is that of the list passed in,
			// before duplicates are removed.
			ReportExtras.logApiCall("TariffCollector",
					"addTariffInformation",
					"size=" + tariffList.size(),
					start,
					ReportExtras.getElapsedRealtime());
		}

		return true;
	}

	private static List<TariffInfo> removeDuplicates(List<TariffInfo> list) {
		List<TariffInfo> cleanedList = new ArrayList<>(list.size());

		// contains relies on TariffInfo.equals, so records that differ only in billing dates or
		// usage counters count as duplicates, and only the first is kept.
		for (TariffInfo tariffInfo : list) {
			if (!cleanedList.contains(tariffInfo))
				cleanedList.add(tariffInfo);
		}

		return cleanedList;
	}

	private static void sendTariffs(List<TariffInfo> list) throws Exception {
		StringBuilder requestBody = new StringBuilder(128);

		int listener = 0;

		// Each record is wrapped as e<index>{...}, so two records give
		// "e0{type{1}...}e1{type{2}...}".
		for (TariffInfo tariffInfo : list) {
			requestBody.append("e").append(listener).append("{");
			tariffInfo.appendDetails(requestBody);
			requestBody.append("}");

			listener++;
		}

		SharedMessage msg = new SharedMessage();
		msg.tag = "ti";
		msg.payload = requestBody.toString();
		msg.persist();
	}
}
