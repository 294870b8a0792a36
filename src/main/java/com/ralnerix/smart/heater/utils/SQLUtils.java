/*
 * Reads typed column values from a JDBC ResultSet while tolerating columns that the query did not
 * select. Each getter first calls hasValue to check that a column with that label or name exists
 * in the result metadata, and returns null, 0 or false otherwise. The numeric and boolean getters
 * accept only certain boxed types from getObject and fall back to the default for others. The name
 * helpers build on getStringOrNull to prefer a Unicode column over a plain one.
 */
package com.ralnerix.smart.heater.utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

@Deprecated
public final class SQLUtils {

	private SQLUtils() {}


	@Deprecated
	public static Long getLongOrNull(final ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			// The cast requires the driver to return a Long object for this column; an SQL NULL
			// yields null.
			return (Long) resultSet.getObject(columnName);
		}
		return null;
	}

	public static long getLongOrZero(final ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			final Object object = resultSet.getObject(columnName);
			// Accepts Long, Integer and Short. SQL NULL and any other type, such as BigDecimal,
			// give 0.
			if (object instanceof Long) {
				return (Long) object;
			} else if (object instanceof Integer) {
				return ((Integer) object).longValue();
			} else if (object instanceof Short) {
				return ((Short) object).longValue();
			}
		}
		return 0;
	}


	public static Integer getIntegerOrNull(ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			return (Integer) resultSet.getObject(columnName);
		}
		return null;
	}

	@Deprecated
	public static int getIntOrZero(ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			final Object object = resultSet.getObject(columnName);
			if (object instanceof Long) {
				// A Long is narrowed with intValue, so values outside the int range lose their
				// high bits.
				return ((Long) object).intValue();
			} else if (object instanceof Integer) {
				return (Integer) object;
			} else if (object instanceof Short) {
				return ((Short) object).intValue();
			}
		}
		return 0;
	}

	@Deprecated
	public static Double getDoubleOrNull(ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			final Object object = resultSet.getObject(columnName);
			if (object instanceof Double) {
				return (Double) object;
			}
		}
		return null;
	}
	
	public static String getStringOrNull(ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			return resultSet.getString(columnName);
		}
		return null;
	}

	@Deprecated
	public static boolean getBoolOrFalse(ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			final Object object = resultSet.getObject(columnName);
			// A positive Integer or a Boolean true gives true; zero, negative numbers, SQL NULL
			// and any other type give false.
			if (object instanceof Integer) {
				return ((Integer) object) > 0;
			} else if (object instanceof Boolean && ((Boolean) object) == true) {
				return true;
			}
		}
		return false;
	}

	public static Boolean getBoolOrNull(ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			final Object object = resultSet.getObject(columnName);
			// Only Boolean objects are returned; an Integer 1 or 0 from the driver gives null
			// here, unlike getBoolOrFalse.
			if (object != null && (object instanceof Boolean)) {
				return (Boolean) object;
			}
		}
		return null;
	}

	@Deprecated
	public static boolean hasValue(ResultSet resultSet, final String currentColumnName) throws SQLException {
		if (null != resultSet && null != currentColumnName) {
			final ResultSetMetaData metaData = resultSet.getMetaData();
			final int columns = metaData.getColumnCount();
			for (int i = 1; i <= columns; ++i) {
				if (currentColumnName.equals(metaData.getColumnLabel(i))
						|| currentColumnName.equals(metaData.getColumnName(i))) {
					return true;
				}
			}
		}
		return false;
	}

	public static byte[] getBytesOrNull(ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			return resultSet.getBytes(columnName);
		}
		return null;
	}


	public static Timestamp getTimestampOrNull(ResultSet resultSet, final String columnName) throws SQLException {
		if (hasValue(resultSet, columnName)) {
			return resultSet.getTimestamp(columnName);
		}
		return null;
	}

	@Deprecated
	public static String getCommonUnicodeName(ResultSet rs) throws SQLException {
		// A NameUnicode that is null, empty or only whitespace falls back to the Name column.
		final String nameUnicode = SQLUtils.getStringOrNull(rs, "NameUnicode");
		if (nameUnicode != null && nameUnicode.trim().length() > 0) {
			return nameUnicode;
		}
		return SQLUtils.getStringOrNull(rs, "Name");
	}

	@Deprecated
	public static String getCommonUnicodeName(ResultSet rs, String aliasPrefix) throws SQLException {
		// The Unicode column name is the prefix with "Unicode" appended: a prefix of "Title" reads
		// "TitleUnicode" first and falls back to "Title".
		final String nameUnicode = SQLUtils.getStringOrNull(rs, aliasPrefix + "Unicode");
		if (nameUnicode != null && nameUnicode.trim().length() > 0) {
			return nameUnicode;
		}
		return SQLUtils.getStringOrNull(rs, aliasPrefix);
	}
}
