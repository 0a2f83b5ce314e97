/*
 * Sorts thread names into configured classes and tallies them. configure reads the class list from
 * properties, and classifyThread hands each trimmed name to the classifiers in list order, where
 * the first whose pattern matches takes the hit. getMappings then groups every classifier with at
 * least one hit under its group name. Counts live on the ClassifierConfiguration objects, and
 * UNKNOWN is a static instance, so its tallies are shared with every other ThreadClassifier.
 */
package de.hybris.tools.system.tgw.classifier;

import de.hybris.tools.system.tgw.report.ClassifierConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ThreadClassifier {

	private List<ClassifierConfiguration> classifiers = new ArrayList<>();

	/**
	 * Group name to classifiers, sorted by group and, inside a group, by the classifiers'
	 * case-insensitive name order; it only grows, since getMappings adds without clearing.
	 */
	private Map<String, Set<ClassifierConfiguration>> mappings = new TreeMap<String, Set<ClassifierConfiguration>>();

	private void addMapping(final String group, final ClassifierConfiguration config) {
		if (config.getCount() == 0) {
			return;
		}
		Set<ClassifierConfiguration> groups = mappings.get(group);
		if (groups == null) {
			groups = new TreeSet<ClassifierConfiguration>();
			mappings.put(group, groups);
		}
		groups.add(config);

	}

	public Map<String, Set<ClassifierConfiguration>> getMappings() {
		classifiers.stream().forEach(m -> {
			addMapping(m.getGroup(), m);
		});
		return mappings;
	}

	public static ThreadClassifier get(final Properties props) {
		final ThreadClassifier tc = new ThreadClassifier();
		tc.configure(props);
		return tc;

	}

	/**
	 * UNKNOWN is added first, so it is tested before any configured class. The
	 * thread.threadclasses property must exist, because splitting a null value throws, and its
	 * comma-separated keys are used untrimmed.
	 */
	private void configure(final Properties props) {

		classifiers.clear();
		classifiers.add(ClassifierConfiguration.UNKNOWN);

		final String threadClasses = props.getProperty("thread.threadclasses");
		for (final String threadClass : threadClasses.split(",")) {

			final String name = props.getProperty("thread." + threadClass + ".name");
			final String group = props.getProperty("thread." + threadClass + ".group");
			final String regex = props.getProperty("thread." + threadClass + ".regex");
			final String info = props.getProperty("thread." + threadClass + ".info");
			// An entry missing any of its four properties is reported on stderr and skipped, so
			// later classes still load.
			if (name == null || group == null || regex == null || info == null) {
				System.err.println("Invalid " + threadClass + " in tgw.properties");
			} else {
				classifiers.add(new ClassifierConfiguration(threadClass, name, group, regex, info));
			}
		}

	}

	public ClassifierConfiguration classifyThread(final String threadNameBase) {
		final String threadName = threadNameBase != null ? threadNameBase.trim() : "";
		// The stream is lazy, so findFirst stops at the first match and only that classifier's
		// count and match set change; list order decides ties.
		final Optional<ClassifierConfiguration> classifier = classifiers.stream().filter(c -> c.matchAndIncrement(threadName)).findFirst();

		if (classifier.isPresent()) {
			return classifier.get();
		} else {
			ClassifierConfiguration.UNKNOWN.increaseCount();
			ClassifierConfiguration.UNKNOWN.addMatch(threadName);
			return ClassifierConfiguration.UNKNOWN;
		}

	}

	public ClassifierConfiguration classify(final String threadName) {
		return classifyThread(threadName);
	}

}
