package com.belnovia.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that may be shared between threads: each thread gets its own copy. These
 * formats read and write the data of the servers, so they use Locale.US ("10:35 AM, Apr 15").
 */
public class ThreadSafeSimpleDateFormat {
	private final String mPattern;
	private TimeZone mTimeZone = null;

	private final ThreadLocal<SimpleDateFormat> mFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat f = new SimpleDateFormat(mPattern, Locale.US);
			if (mTimeZone != null)
				f.setTimeZone(mTimeZone);
			return f;
		}
	};

	public ThreadSafeSimpleDateFormat(String pattern) {
		mPattern = pattern;
	}

	/** Applies to every thread's copy, those made before and after. */
	public synchronized void setTimeZone(TimeZone tz) {
		mTimeZone = tz;
		mFormat.remove();
	}

	public Date parse(String source) throws ParseException {
		if (source == null)
			throw new ParseException("null date", 0);
		SimpleDateFormat f = mFormat.get();
		if (mTimeZone != null && !f.getTimeZone().equals(mTimeZone))
			f.setTimeZone(mTimeZone);
		return f.parse(source);
	}

	public String format(Date date) {
		SimpleDateFormat f = mFormat.get();
		if (mTimeZone != null && !f.getTimeZone().equals(mTimeZone))
			f.setTimeZone(mTimeZone);
		return f.format(date);
	}
}
