package com.obmetra.ptt.state;

import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.util.Date;

/** As milliseconds, so a date reads back exactly as written, whatever the locale or time zone. */
public class AndroidXStreamDateConverter implements SingleValueConverter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Date.class;
	}

	public String toString(Object obj) {
		return Long.toString(((Date)obj).getTime());
	}

	public Object fromString(String str) {
		return new Date(Long.parseLong(str));
	}
}
