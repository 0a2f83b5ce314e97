/*
 * One thread class: a key, display name, group, info text and compiled name pattern, plus running
 * tallies of matched names, hit count and threads per state. Instances sort by name ignoring case.
 */
package de.hybris.tools.system.tgw.report;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassifierConfiguration implements Comparable<ClassifierConfiguration> {

	/**
	 * A single static instance, so its count, matches and states add up across every classifier
	 * and dump processed in the same JVM.
	 */
	public static ClassifierConfiguration UNKNOWN = new ClassifierConfiguration("unknown", "Unknown", "unknown", "",
			"Threads that were not classified");

	private String key;
	private String name;
	private String regex;
	private String group;
	private String info;
	private Pattern p;

	private AtomicInteger count = new AtomicInteger(0);
	/**
	 * Each distinct matched name appears once here, while count grows for every hit, duplicates
	 * included.
	 */
	private Set<String> matches = new HashSet<>();
	private Map<ThreadState, AtomicInteger> threadStates = new ConcurrentHashMap<>();

	public ClassifierConfiguration(final String key, final String name, final String group, final String regex, final String info) {
		super();
		setKey(key);
		setName(name);
		setRegex(regex);
		setGroup(group);
		setInfo(info);
	}

	public Map<ThreadState, AtomicInteger> getThreadStates() {
		return threadStates;
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getRegex() {
		return regex;

	}

	/**
	 * A null regex becomes the empty pattern. Compiling here means an invalid expression throws
	 * PatternSyntaxException from the constructor.
	 */
	public void setRegex(final String baseRegex) {
		String regex = "";
		if (baseRegex != null) {
			regex = baseRegex.trim();
		}
		p = Pattern.compile(regex.trim());
		this.regex = regex;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(final String group) {
		this.group = group;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(final String info) {
		this.info = info;
	}

	public Set<String> getMatches() {
		return matches;
	}

	public void addMatch(final String match) {
		matches.add(match);
	}

	/**
	 * matches() needs the whole name to fit, so "ajp.*" matches "ajp-1" but not "x-ajp-1".
	 */
	public boolean match(final String name) {
		final Matcher m = p.matcher(name);
		return m.matches();
	}

	public boolean matchAndIncrement(final String name) {
		final boolean result = match(name);
		if (result) {
			increaseCount();
			addMatch(name);
		}
		return result;
	}

	public int getCount() {
		return count.get();
	}

	public void increaseCount() {
		count.incrementAndGet();
	}

	/**
	 * The first thread in a state creates a counter at 1, and later ones increment it. A null
	 * state throws NullPointerException, since ConcurrentHashMap rejects null keys.
	 */
	public void addThread(final de.hybris.tools.system.tgw.Thread thread) {
		final ThreadState state = thread.getState();
		final AtomicInteger tState = threadStates.get(state);
		if (tState == null) {
			threadStates.put(state, new AtomicInteger(1));
		} else {
			tState.incrementAndGet();
		}

	}

	@Override
	public String toString() {
		return "ClassifierConfiguration [name=" + name + ", regex=" + regex + ", group=" + group + ", info=" + info + ", p=" + p
				+ ", count=" + count + ", matches=" + matches + ", threadStates=" + threadStates + "]";
	}

	/**
	 * Case is ignored, so "Ajp" and "AJP" compare equal. A null name on either side also gives 0,
	 * and a TreeSet keeps only one of such equal entries.
	 */
	@Override
	public int compareTo(final ClassifierConfiguration o) {
		String name2;
		if (name != null && o != null && (name2 = o.getName()) != null) {
			return name.compareToIgnoreCase(name2);
		}
		return 0;

	}

}
