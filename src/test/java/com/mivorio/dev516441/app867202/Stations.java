package com.mivorio.dev516441.app867202;

import java.util.ArrayList;
import java.util.List;

/**
 * The stations in the build, for the tests that run over each of them.
 */
final class Stations {
	static final String[] NAMES = { "Radio246051" };

	static List<Object[]> parameters() {
		List<Object[]> parameters = new ArrayList<Object[]>();
		for (String name : NAMES) parameters.add(new Object[] { name });
		return parameters;
	}
}
