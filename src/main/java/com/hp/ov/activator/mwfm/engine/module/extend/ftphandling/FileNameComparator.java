/*
 * Orders file sets by their first file name only, both for sorting candidate sets and for
 * comparing them with the stored set. Nulls sort first, and names equal ignoring case compare
 * equal. Otherwise the rule's file order lists name groups, each compared ascending or descending,
 * and the first difference decides.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.Comparator;
import java.util.Map;

public class FileNameComparator implements Comparator<String[]> {
	private FTPFileValidateRule rule = null;

	public FileNameComparator(FTPFileValidateRule rule) {
		this.rule = rule;
	}

	public int compare(String[] fileNames1, String[] fileNames2) {
		if ((fileNames1 == null) && (fileNames2 == null))
			return 0;
		else if ((fileNames1 == null) && (fileNames2 != null))
			return -1;
		else if ((fileNames1 != null) && (fileNames2 == null))
			return 1;

		String fileName1 = fileNames1[0];
		String fileName2 = fileNames2[0];

		if ((fileName1 == null) && (fileName2 == null))
			return 0;
		else if ((fileName1 == null) && (fileName2 != null))
			return -1;
		else if ((fileName1 != null) && (fileName2 == null))
			return 1;

		if (fileName1.equalsIgnoreCase(fileName2))
			return 0;

		// always use the first file name pattern to sort
		if (rule == null) {
			// Without a rule, string order ignoring case is used, as in the equality above.
			return fileName1.compareToIgnoreCase(fileName2);
		} else {
			String fileOrder = rule.getFileOrder();
			FileOrderPolicy[] orderPairs = FileOrderPolicy.extractOrderParis(fileOrder);

			String[] fileNamePatterns = FileNamePatternUtil
					.extractFileNamePattern(rule.getFileNamePatter());
			Map nameGroup1 = FileNamePatternUtil.extractNameGroup(fileName1,
					fileNamePatterns[0]);

			Map nameGroup2 = FileNamePatternUtil.extractNameGroup(fileName2,
					fileNamePatterns[0]);

			for (int i = 0; i < orderPairs.length; i++) {
				String value1 = (String) nameGroup1.get(orderPairs[i]
						.getNameGroup());
				String value2 = (String) nameGroup2.get(orderPairs[i]
						.getNameGroup());

				int result = 0;
				// Any order text other than ASC, ignoring case, sorts descending.
				if ("ASC".equalsIgnoreCase(orderPairs[i].getOrder())) {
					// Values compare as text, so "10" sorts before "9" under ASC; a group missing
					// from either name makes the comparison throw.
					result = value1.compareTo(value2);
				} else {
					result = value2.compareTo(value1);
				}

				if (result != 0)
					return result;
			}

			// Sets equal in every listed group compare equal even when their names differ.
			return 0;
		}

	}
}
