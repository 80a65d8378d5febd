/*
 * Collects projection entries for a query builder through a fluent Builder, mapping each requested
 * column name to the SQL that produces it.
 */
package no.nordicsemi.android.log.provider;

import java.util.HashMap;

/**
 * A projection map for SQLiteQueryBuilder: a column maps to itself, an alias to
 * "expression AS alias".
 */
public class ProjectionMap extends HashMap<String, String> {

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final ProjectionMap mMap = new ProjectionMap();

		public Builder add(final String column) {
			mMap.put(column, column);
			return this;
		}

		public Builder add(final String alias, final String expression) {
			// For example, add("count", "COUNT(*)") maps count to "COUNT(*) AS count", so the
			// result column keeps the requested name.
			mMap.put(alias, expression + " AS " + alias);
			return this;
		}

		public ProjectionMap build() {
			return mMap;
		}
	}
}
