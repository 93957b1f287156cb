/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): tipo Hibernate
 * "datetimeoffset" para data e hora (java.util.Date) gravadas numa coluna timestamp.
 */
package org.utils.core.dao.jpa.customtypes;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.hibernate.usertype.UserType;

public class DatetimeOffsetType implements UserType {

	private static final int[] SQL_TYPES = { Types.TIMESTAMP };

	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	public Class<?> returnedClass() {
		return Date.class;
	}

	public boolean equals(Object x, Object y) {
		return x == y || (x != null && y != null && ((Date) x).getTime() == ((Date) y).getTime());
	}

	public int hashCode(Object x) {
		return x == null ? 0 : Long.valueOf(((Date) x).getTime()).hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		Timestamp valor = rs.getTimestamp(names[0]);
		return valor == null ? null : new Date(valor.getTime());
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.TIMESTAMP);
		} else {
			st.setTimestamp(index, new Timestamp(((Date) value).getTime()));
		}
	}

	public Object deepCopy(Object value) {
		return value == null ? null : new Date(((Date) value).getTime());
	}

	public boolean isMutable() {
		return true;
	}

	public Serializable disassemble(Object value) {
		return (Serializable) deepCopy(value);
	}

	public Object assemble(Serializable cached, Object owner) {
		return deepCopy(cached);
	}

	public Object replace(Object original, Object target, Object owner) {
		return deepCopy(original);
	}
}
