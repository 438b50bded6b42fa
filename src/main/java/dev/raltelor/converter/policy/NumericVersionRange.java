/*
 * Decides membership and overlap for ranges of dot-separated non-negative integers, given either
 * as a bare version or as a bracketed interval with optional open ends. isSupported gates both
 * contains and intersectsMajor, so each answers false for null or malformed text. parseVersion
 * turns text into BigInteger components, so no component length can overflow. compare reads
 * missing trailing components as zero, making 1.16 equal to 1.16.0.
 */
package dev.raltelor.converter.policy;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Small, total parser for the numeric version ranges used by Forge metadata. */
public final class NumericVersionRange {
  private NumericVersionRange() {
  }

  /**
   * Example: "[36,37)" contains "36.2.0" because it lies above 36 and below 37, but not "37",
   * whose upper comparison is 0 against an exclusive bracket.
   */
  public static boolean contains(final String expression, final String target) {
    final List<BigInteger> candidate = parseVersion(target);
    if (candidate == null || !isSupported(expression)) {
      return false;
    }

    final String range = expression.trim();
    // A bare version means an exact match, not a lower bound, so "1.16.5" admits only 1.16.5 and
    // zero-padded forms such as 1.16.5.0.
    if (range.matches("[0-9]+(?:\\.[0-9]+)*")) {
      final List<BigInteger> exact = parseVersion(range);
      return exact != null && compare(candidate, exact) == 0;
    }

    if (range.length() < 3) {
      return false;
    }
    final char opening = range.charAt(0);
    final char closing = range.charAt(range.length() - 1);
    if ((opening != '[' && opening != '(') || (closing != ']' && closing != ')')) {
      return false;
    }
    final String body = range.substring(1, range.length() - 1).trim();
    final int separator = body.indexOf(',');
    if (separator < 0) {
      // A single value is accepted only in square brackets, as in "[1.16.5]"; "(1.16.5)" is
      // refused.
      if (opening != '[' || closing != ']' || body.isEmpty()) {
        return false;
      }
      final List<BigInteger> exact = parseVersion(body);
      return exact != null && compare(candidate, exact) == 0;
    }
    if (separator != body.lastIndexOf(',')) {
      return false;
    }

    final String minimum = body.substring(0, separator).trim();
    final String maximum = body.substring(separator + 1).trim();
    if (minimum.isEmpty() && maximum.isEmpty()) {
      return false;
    }
    if (!minimum.isEmpty()) {
      final List<BigInteger> lower = parseVersion(minimum);
      if (lower == null) {
        return false;
      }
      final int comparison = compare(candidate, lower);
      // A parenthesis excludes the bound itself, so "(36," rejects 36 and 36.0 but admits 36.0.1.
      if (comparison < 0 || (comparison == 0 && opening == '(')) {
        return false;
      }
    }
    if (!maximum.isEmpty()) {
      final List<BigInteger> upper = parseVersion(maximum);
      if (upper == null) {
        return false;
      }
      final int comparison = compare(candidate, upper);
      if (comparison > 0 || (comparison == 0 && closing == ')')) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns whether a numeric range can possibly admit any version with the given major line.
   */
  public static boolean intersectsMajor(final String expression, final int major) {
    // Once isSupported passes, any bracketed form has both brackets and at least three characters,
    // so the charAt and substring calls below need no checks of their own.
    if (major < 0 || !isSupported(expression)) {
      return false;
    }
    final String range = expression.trim();
    final List<BigInteger> floor = List.of(BigInteger.valueOf(major));
    // The major line is [major, major + 1) in component order. The long literal keeps major + 1 from
    // overflowing at Integer.MAX_VALUE.
    final List<BigInteger> next = List.of(BigInteger.valueOf(major + 1L));
    if (range.matches("[0-9]+(?:\\.[0-9]+)*")) {
      final List<BigInteger> exact = parseVersion(range);
      return exact != null && compare(exact, floor) >= 0 && compare(exact, next) < 0;
    }
    final char closing = range.charAt(range.length() - 1);
    final String body = range.substring(1, range.length() - 1).trim();
    final int separator = body.indexOf(',');
    if (separator < 0) {
      final List<BigInteger> exact = parseVersion(body);
      return exact != null && compare(exact, floor) >= 0 && compare(exact, next) < 0;
    }

    final String minimum = body.substring(0, separator).trim();
    // The lower bound only has to lie below major + 1, whatever its bracket, since "(36," still
    // admits 36.1; "[37,)" with major 36 compares 37 to 37, gets 0 and fails.
    if (!minimum.isEmpty()) {
      final List<BigInteger> lower = parseVersion(minimum);
      if (lower == null || compare(lower, next) >= 0) {
        return false;
      }
    }
    final String maximum = body.substring(separator + 1).trim();
    if (!maximum.isEmpty()) {
      final List<BigInteger> upper = parseVersion(maximum);
      if (upper == null) {
        return false;
      }
      // An upper bound equal to the major counts only when inclusive: "[35,36]" reaches major 36,
      // while "[35,36)" and "[35,36.0)" do not, since 36.0 compares equal to 36.
      final int comparison = compare(upper, floor);
      if (comparison < 0 || (comparison == 0 && closing == ')')) {
        return false;
      }
    }
    return true;
  }

  public static boolean isSupported(final String expression) {
    if (expression == null) {
      return false;
    }
    final String range = expression.trim();
    if (range.matches("[0-9]+(?:\\.[0-9]+)*")) {
      return true;
    }
    if (range.length() < 3) {
      return false;
    }
    final char opening = range.charAt(0);
    final char closing = range.charAt(range.length() - 1);
    if ((opening != '[' && opening != '(') || (closing != ']' && closing != ')')) {
      return false;
    }
    final String body = range.substring(1, range.length() - 1).trim();
    final int separator = body.indexOf(',');
    if (separator < 0) {
      return opening == '[' && closing == ']' && parseVersion(body) != null;
    }
    if (separator != body.lastIndexOf(',')) {
      return false;
    }

    final String minimumText = body.substring(0, separator).trim();
    final String maximumText = body.substring(separator + 1).trim();
    if (minimumText.isEmpty() && maximumText.isEmpty()) {
      return false;
    }
    final List<BigInteger> lower = minimumText.isEmpty() ? null : parseVersion(minimumText);
    final List<BigInteger> upper = maximumText.isEmpty() ? null : parseVersion(maximumText);
    if ((!minimumText.isEmpty() && lower == null) || (!maximumText.isEmpty() && upper == null)) {
      return false;
    }
    // Rejects empty intervals: "[2,1]" fails, and equal bounds pass only as "[1,1]", never as
    // "[1,1)" or "(1,1]".
    if (lower != null && upper != null) {
      final int comparison = compare(lower, upper);
      return comparison < 0 || (comparison == 0 && opening == '[' && closing == ']');
    }
    return true;
  }

  private static List<BigInteger> parseVersion(final String value) {
    // The pattern refuses empty text, signs, spaces and stray dots such as "1." or ".1"; leading
    // zeros pass, so "01.2" parses as 1.2.
    if (value == null || !value.matches("[0-9]+(?:\\.[0-9]+)*")) {
      return null;
    }
    final List<BigInteger> components = new ArrayList<>();
    for (final String component : value.split("\\.")) {
      components.add(new BigInteger(component));
    }
    return List.copyOf(components);
  }

  /**
   * Returns the sign of the first differing component: [1,16] against [1,16,0] gives 0, against
   * [1,16,1] a negative, and [2] against [1,99] a positive.
   */
  private static int compare(final List<BigInteger> left, final List<BigInteger> right) {
    final int length = Math.max(left.size(), right.size());
    for (int index = 0; index < length; index++) {
      final BigInteger leftValue = index < left.size() ? left.get(index) : BigInteger.ZERO;
      final BigInteger rightValue = index < right.size() ? right.get(index) : BigInteger.ZERO;
      final int comparison = leftValue.compareTo(rightValue);
      if (comparison != 0) {
        return comparison;
      }
    }
    return 0;
  }
}
