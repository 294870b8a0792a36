/*
 * Draws a weekly heating schedule as seven day columns of vertical bars over horizontal grid lines
 * that mark two-hour steps from 00 to 24. Callers supply the time zone, the mode list and the
 * intervals through three setters, and each setter triggers a redraw. Bars appear only when both
 * modes and intervals are present. At draw time, intervals given in minutes of the week are
 * shifted by the zone offset, split into per-day ranges, sorted and merged by mode, then painted
 * as rounded bars colored by target temperature or by fixed off and antifrost paints.
 */
package com.ralnerix.smarthome.heater.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.HeatingModeEditData;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class WeeklyScheduleBarsView extends View {

	public interface IDelegate {
	}

	/**
	 * Number of day columns; day indexes 0 to 6 select both the column and the entry of daysTexts.
	 */
	private static final int LINE_COUNT = 7;

	private List<String> daysTexts;
	private List<String> timeTexts;
	private Paint labelDayPaint;
	private Paint labelTimePaint;
	private Paint gridPaint;
	private Paint offPaint;
	private Paint antifrostPaint;
	private Paint intervalPaint;
	private float fontAscentDay;
	private float fontDescentDay;
	private float labelDayFontSizePx;
	private float fontAscentTime;
	private float fontDescentTime;
	private float labelTimeFontSizePx;
	private float leftTextAreaWidth;
	private float leftTextAreaWidthPad;
	private float rightTextAreaWidth;
	private float topTextAreaHeight;
	private float bottomTextAreaHeight;
	private float barRoundRadius;
	private float barWidthD2;
	private float barEndsPadding;
	private RectF tempRect;

	private List<ScheduleInterval> intervals;
	private List<HeatingModeEditData> modeEdits;
	private boolean isFixedOffColor;
	private boolean isFixedAntifrostColor;
	private boolean isWithExtraLabels;
	private TimeZone timeZone;
	private int timeZoneMinuteOffset;
	private IDelegate delegate;
	private IntervalRange tempRange;
	private List<IntervalRange> tempRanges;
	private Comparator<IntervalRange> sequentialComparator;

	public WeeklyScheduleBarsView(Context context, AttributeSet attr) {
		super(context, attr);

		int lineColor;
		int timeTextColor;
		int intervalColor;
		float tempTextSize;
		float timeTextSize;
		float tempBarWidth;

		lineColor = ContextCompat.getColor(context, R.color.scheduleGrid);
		timeTextColor = ContextCompat.getColor(context, R.color.scheduleText);
		intervalColor = ContextCompat.getColor(context, R.color.main1);

		timeTextSize = getResources().getDimension(R.dimen.schedule_bars_text_size);
		tempTextSize = getResources().getDimension(R.dimen.schedule_bars_text_size2);
		tempBarWidth = getResources().getDimension(R.dimen.temp_bar_width);
		barRoundRadius = getResources().getDimension(R.dimen.temp_bar_radius);

		daysTexts = new ArrayList<>(LINE_COUNT);
		daysTexts.add(context.getString(R.string.monday_shorter));
		daysTexts.add(context.getString(R.string.tuesday_shorter));
		daysTexts.add(context.getString(R.string.wednesday_shorter));
		daysTexts.add(context.getString(R.string.thursday_shorter));
		daysTexts.add(context.getString(R.string.friday_shorter));
		daysTexts.add(context.getString(R.string.saturday_shorter));
		daysTexts.add(context.getString(R.string.sunday_shorter));

		// Thirteen labels for the 13 grid lines, which split 24 hours into two-hour steps; every
		// other label is blank, so only 00, 04 and so on up to 24 show.
		timeTexts = new ArrayList<>(13);
		timeTexts.add("00");
		timeTexts.add("");
		timeTexts.add("04");
		timeTexts.add("");
		timeTexts.add("08");
		timeTexts.add("");
		timeTexts.add("12");
		timeTexts.add("");
		timeTexts.add("16");
		timeTexts.add("");
		timeTexts.add("20");
		timeTexts.add("");
		timeTexts.add("24");

		labelDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelDayPaint.setColor(timeTextColor);
		labelDayPaint.setTextSize(tempTextSize);
		labelDayPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		labelTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelTimePaint.setColor(lineColor);
		labelTimePaint.setTextSize(timeTextSize);

		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.FILL);
		gridPaint.setColor(lineColor);

		intervalPaint = new Paint();
		intervalPaint.setStyle(Paint.Style.FILL);

		// Two density-independent pixels converted to real pixels: densityDpi 320 gives 2 × 320 /
		// 160 = 4 px.
		float imageStrokeWidth = 2 * (context.getResources().getDisplayMetrics().densityDpi / 160f);
		offPaint = new Paint();
		offPaint.setStyle(Paint.Style.STROKE);
		offPaint.setStrokeWidth(imageStrokeWidth);
		offPaint.setColor(intervalColor);

		antifrostPaint = new Paint();
		antifrostPaint.setStyle(Paint.Style.FILL);
		antifrostPaint.setColor(intervalColor);

		tempRect = new RectF();

		// Text heights are descent minus ascent, since ascent is negative; they size the label
		// bands and are used to center text on lines.
		Paint.FontMetrics fi = labelTimePaint.getFontMetrics();
		fontAscentTime = fi.ascent;
		fontDescentTime = fi.descent;
		labelTimeFontSizePx = fontDescentTime - fontAscentTime;

		fi = labelDayPaint.getFontMetrics();
		fontAscentDay = fi.ascent;
		fontDescentDay = fi.descent;
		labelDayFontSizePx = fontDescentDay - fontAscentDay;

		// Each side band is twice the measured width of the "24" label, and the pad between the
		// time labels and the grid is a quarter of that band.
		leftTextAreaWidth = labelTimePaint.measureText(timeTexts.get(timeTexts.size() - 1));
		leftTextAreaWidth *= 2;
		leftTextAreaWidthPad = 0.25f * leftTextAreaWidth;
		rightTextAreaWidth = leftTextAreaWidth;
		// The bottom band is half a time-label height because the last label is centered on the
		// bottom line and reaches half its height below it.
		topTextAreaHeight = 2 * labelDayFontSizePx;
		bottomTextAreaHeight = 0.5f * labelTimeFontSizePx;

		barWidthD2 = tempBarWidth * 0.5f;
		barEndsPadding = 0f;

		// Scratch objects reused by every draw; the ranges list only ever grows.
		tempRange = new IntervalRange();
		tempRanges = new ArrayList<>();
	}

	/**
	 * The minute offset is computed once here and subtracted from every interval time at draw
	 * time; until this is called it stays 0.
	 */
	public void setCommonData(TimeZone timeZone, boolean isWithExtraLabels, IDelegate delegate) {
		this.timeZone = timeZone;
		timeZoneMinuteOffset = ProjectUIUtils.getTimeZoneMinuteOffset(this.timeZone);
		this.isWithExtraLabels = isWithExtraLabels;
		this.delegate = delegate;

		setOnTouchListener(null);

		invalidate();
	}

	public void setModes(List<HeatingModeEditData> modeEdits, boolean isFixedOffColor, boolean isFixedAntifrostColor) {
		this.modeEdits = modeEdits;
		this.isFixedOffColor = isFixedOffColor;
		this.isFixedAntifrostColor = isFixedAntifrostColor;

		invalidate();
	}

	public void setIntervals(List<ScheduleInterval> intervals) {
		this.intervals = intervals;

		invalidate();
	}

	/**
	 * A mode of -1 means the interval has no mode; the result is then null, and drawInterval skips
	 * such a range.
	 */
	private HeatingModeEditData getModeEdit(ScheduleInterval interval) {
		if (interval != null && interval.getMode() != -1L) {
			return HeatingModeEditData.getById(modeEdits, interval.getMode());
		} else {
			return null;
		}
	}

	/**
	 * Converts each interval into day ranges written into the reusable list and returns how many
	 * entries it filled; later entries are left unused. With no intervals it returns 0 and leaves
	 * the list untouched.
	 */
	private int fillRangesPerDay(List<IntervalRange> ranges) {
		int intervalCt = intervals != null ? intervals.size() : 0;

		ScheduleInterval interval;
		int rangeIndex = 0;

		if (intervalCt > 0) {

			int rangeCt = ranges.size();
			int minutesFrom;
			int minutesTo;
			int dayFrom;
			int minutesNoDaysFrom;
			int hoursFrom;
			int minutesNoHoursFrom;
			int dayTo;
			int minutesNoDaysTo;
			int hoursTo;
			int minutesNoHoursTo;
			int day;
			int fromHour;
			int fromMinute;
			int toHour;
			int toMinute;
			IntervalRange r;
			HeatingModeEditData modeEdit;

			// Reset first so that entries left from an earlier, longer draw are not painted.
			for (int index = 0; index < rangeCt; index++) {
				r = ranges.get(index);
				r.isUsed = false;
			}

			for (int index = 0; index < intervalCt; index++) {
				interval = intervals.get(index);

				// A week is 10080 minutes (7 × 1440); a start shifted below zero wraps to the end
				// of the week, and the end moves with it so the length is kept. For example,
				// offset 60 turns the interval 30–200 into 10050–10250.
				minutesFrom = interval.getFromTime() - timeZoneMinuteOffset;
				minutesTo = interval.getToTime() - timeZoneMinuteOffset;
				if (minutesFrom < 0) {
					minutesFrom += 10080;
					minutesTo += 10080;
				} else if (minutesFrom > 10080) {
					minutesFrom -= 10080;
					minutesTo -= 10080;
				}

				// Split into day, hour and minute: 10050 gives day 6 at 23:30, and 10250 gives day
				// 7 at 02:50.
				dayFrom = minutesFrom / 1440;
				minutesNoDaysFrom = minutesFrom - 1440 * dayFrom;
				hoursFrom = minutesNoDaysFrom / 60;
				minutesNoHoursFrom = minutesNoDaysFrom - 60 * hoursFrom;

				dayTo = minutesTo / 1440;
				minutesNoDaysTo = minutesTo - 1440 * dayTo;
				hoursTo = minutesNoDaysTo / 60;
				minutesNoHoursTo = minutesNoDaysTo - 60 * hoursTo;

				modeEdit = getModeEdit(interval);

				// One range for each day touched: the first day starts at the real start and later
				// days at 00:00, and every day but the last ends at 23:59.
				for (day = dayFrom; day <= dayTo; day++) {
					if (day == dayFrom) {
						fromHour = hoursFrom;
						fromMinute = minutesNoHoursFrom;
					} else {
						fromHour = 0;
						fromMinute = 0;
					}

					if (day == dayTo) {
						toHour = hoursTo;
						toMinute = minutesNoHoursTo;
					} else {
						toHour = 23;
						toMinute = 59;
					}

					// Reuse an existing entry when there is one; otherwise grow the list.
					if (ranges.size() > rangeIndex) {
						r = ranges.get(rangeIndex);
					} else {
						r = new IntervalRange();
						ranges.add(r);
					}

					// Day 7 or later belongs to the start of the week: in the example, day 7
					// becomes day 0 from 00:00 to 02:50, while day 6 keeps 23:30 to 23:59.
					if (day > 6) { // Past the end of the week: continue from the week start
						r.set(0, 0, 0, day - 7, toHour, toMinute, modeEdit);
						rangeIndex++;
					} else {
						r.set(day, fromHour, fromMinute, day, toHour, toMinute, modeEdit);
						rangeIndex++;
					}
				}
			}
		}

		return rangeIndex;
	}

	/**
	 * Built once and cached. It orders used ranges by start day, then hour, then minute, and puts
	 * every unused range after all used ones; end times play no part.
	 */
	private Comparator<IntervalRange> getSequentialComparator() {
		if (sequentialComparator == null) {
			sequentialComparator = (lhs, rhs) -> {

				if (lhs.isUsed) {
					if (rhs.isUsed) {
						if (lhs.fromDay < rhs.fromDay) {
							return -1;
						} else if (lhs.fromDay == rhs.fromDay) {
							if (lhs.fromHour < rhs.fromHour) {
								return -1;
							} else if (lhs.fromHour == rhs.fromHour) {
								if (lhs.fromMinute < rhs.fromMinute) {
									return -1;
								} else if (lhs.fromMinute == rhs.fromMinute) {
									return 0;
								}
							}
						}
					} else {
						return -1;
					}

					return 1;
				} else {
					if (rhs.isUsed) {
						return 1;
					} else {
						return 0;
					}
				}
			};
		}

		return sequentialComparator;
	}

	/**
	 * After sorting, the filled ranges sit in the first rangeCt slots in order of their start, so
	 * the merge walk looks only at those.
	 */
	private int fillDayRanges(List<IntervalRange> ranges) {
		int rangeCt = fillRangesPerDay(ranges);
		if (rangeCt > 0) {
			Collections.sort(ranges, getSequentialComparator());

			IntervalRange r0;
			IntervalRange r1;

			// Walks backwards so that chains collapse: with three same-mode ranges A, B and C on
			// one day, C is folded into B, then the widened B into A, leaving only A marked used.
			// Merging checks only the start day and the mode id, and a range without a mode is
			// never merged.
			for (int index = rangeCt - 1; index >= 1; index--) {
				r0 = ranges.get(index);
				r1 = ranges.get(index - 1);

				if (r0.fromDay == r1.fromDay && r0.modeEdit != null && r1.modeEdit != null && r0.modeEdit.getMode().getEntityId()
						.equals(r1.modeEdit.getMode().getEntityId())) {
					r1.toHour = r0.toHour;
					r1.toMinute = r0.toMinute;

					r0.isUsed = false;
				}
			}
		}

		return rangeCt;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get width of view
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// The width asks for both side bands plus seven columns, each 1.2 time-label heights wide;
		// the height asks for the top band plus one time-label height per grid line.
		int wantedWidth = Math.max(getSuggestedMinimumWidth(),
				(int) Math.ceil(leftTextAreaWidth + 7 * labelTimeFontSizePx * 1.2f + rightTextAreaWidth));
		int width = resolveSizeAndState(horizontalPadding + wantedWidth, widthMeasureSpec, 1);

		// Get height of view
		int timeTextCt = timeTexts != null ? timeTexts.size() : 0;
		int wantedHeight = Math.max(getSuggestedMinimumHeight(),
				(int) Math.ceil(topTextAreaHeight + timeTextCt * labelTimeFontSizePx));
		int height = resolveSizeAndState(verticalPadding + wantedHeight, heightMeasureSpec, 1);

		// MUST call this method at the end of on measure to set
		// measuredWidth/Height
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float left = getPaddingLeft() + 1; // one pixel inset
		float top = getPaddingTop() + 1;
		float right = getMeasuredWidth() - getPaddingRight() - 1;
		float bottom = getMeasuredHeight() - getPaddingBottom() - 1;
		// The column width divides the full inner width into LINE_COUNT + 1 parts before the side
		// bands are taken off; columns are then laid out from the shifted left edge.
		float gridIntervalWidth = (right - left) / (LINE_COUNT + 1);

		left += leftTextAreaWidth;
		right -= rightTextAreaWidth;
		top += topTextAreaHeight;
		bottom -= bottomTextAreaHeight;

		// Bars are drawn over the grid lines, and labels last.
		drawGrid(canvas, left, top, right, bottom, gridIntervalWidth);

		drawIntervals(canvas, left, top, right, bottom, gridIntervalWidth);

		drawLabels(canvas, left, top, right, bottom, gridIntervalWidth);
	}

	/**
	 * A lone interval is painted as a whole week in its mode, whatever its times; with more than
	 * one, only the merged day ranges still marked used are drawn.
	 */
	private void drawIntervals(Canvas canvas, float left, float top, float right, float bottom, float gridIntervalWidth) {
		if (modeEdits != null && modeEdits.size() > 0) {

			int intervalCt = intervals != null ? intervals.size() : 0;
			int rangeCt;
			IntervalRange range;
			HeatingModeEditData modeEdit;

			if (intervalCt > 0) {

				if (intervalCt == 1) {
					modeEdit = getModeEdit(intervals.get(0));
					tempRange.setFull(modeEdit);
					drawInterval(tempRange, left, top, right, bottom, gridIntervalWidth, canvas);
				} else {
					rangeCt = fillDayRanges(tempRanges);

					for (int index = 0; index < rangeCt; index++) {
						range = tempRanges.get(index);
						if (range.isUsed) {
							drawInterval(range, left, top, right, bottom, gridIntervalWidth, canvas);
						}
					}
				}
			}
		}
	}

	private void drawInterval(IntervalRange range, float left, float top, float right, float bottom,
			float gridIntervalWidth, Canvas canvas) {

		if (range != null && range.modeEdit != null) {
			// With its fixed color on, an off range is drawn as a stroked outline and an antifrost
			// range as a filled bar; every other range is filled with a color chosen from its
			// mode's target temperature.
			boolean isOffInterval = range.modeEdit.getMode().getEntityId().longValue() == DefaultHeatingModeType.Off.getId();
			boolean isAntifrostInterval = range.modeEdit.getMode().getEntityId().longValue() == DefaultHeatingModeType.Antifrost.getId();
			Paint paint = null;

			if (isOffInterval && isFixedOffColor) {
				paint = offPaint;
			} else if (isAntifrostInterval && isFixedAntifrostColor) {
				paint = antifrostPaint;
			} else {
				int targetTemp = range.modeEdit.getTargetTempForModification();
				intervalPaint
						.setColor(ContextCompat.getColor(getContext(), ProjectUIUtils.getColorForTemp(targetTemp)));
				paint = intervalPaint;
			}

			int fromHour;
			int fromMinute;
			int toHour;
			int toMinute;
			float intevalMinutes;
			float intervalY1;
			float intervalY2;
			float intervalX;

			// Ranges from fillDayRanges each cover one day; the loop serves multi-day ranges such
			// as the full week from setFull, with middle days filled from 00:00 to 23:59.
			for (int day = range.fromDay; day <= range.toDay; day++) {

				if (day == range.fromDay) {
					fromHour = range.fromHour;
					fromMinute = range.fromMinute;
				} else {
					fromHour = 0;
					fromMinute = 0;
				}

				if (day == range.toDay) {
					toHour = range.toHour;
					toMinute = range.toMinute;
				} else {
					toHour = 23;
					toMinute = 59;
				}

				intevalMinutes = fromHour * 60 + fromMinute;
				// Minutes map linearly onto the grid height: 12:00 is 720 minutes, halfway down,
				// and 23:59 stops 1/1440 of the height short of the bottom line.
				intervalY1 = intevalMinutes * (bottom - top) / 1440f + top;

				intevalMinutes = toHour * 60 + toMinute;
				intervalY2 = intevalMinutes * (bottom - top) / 1440f + top;

				// Ranges of zero length or reversed ranges draw nothing.
				if (intervalY2 > intervalY1) {

					float centralLineX = getLineCenterX(day, left, gridIntervalWidth);

					tempRect.set(centralLineX - barWidthD2, intervalY1 + barEndsPadding, centralLineX + barWidthD2,
							intervalY2 - barEndsPadding);
					canvas.drawRoundRect(tempRect, barRoundRadius, barRoundRadius, paint);
				}
			}
		}
	}

	private void drawGrid(Canvas canvas, float left, float top, float right, float bottom, float gridIntervalWidth) {
		int timeTextCt = timeTexts != null ? timeTexts.size() : 0;
		for (int index = 0; index < timeTextCt; index++) {

			// Lines are evenly spaced: with 13 labels, line i sits i/12 of the way down, one line
			// every two hours.
			float lineY = top + (bottom - top) * index / (timeTextCt - 1);
			canvas.drawLine(left, lineY, right, lineY, gridPaint);
		}
	}

	private void drawLabels(Canvas canvas, float left, float top, float right, float bottom, float gridIntervalWidth) {
		float labelRectLeft;

		// Draw time labels
		if (isWithExtraLabels) {
			int timeTextCt = timeTexts != null ? timeTexts.size() : 0;
			for (int index = 0; index < timeTextCt; index++) {

				String timeText = timeTexts.get(index);
				float lineY = top + (bottom - top) * index / (timeTextCt - 1);
				// Time labels are right-aligned a pad's width left of the grid, and the baseline
				// shifts by half of ascent plus descent so that the middle of the text sits on the
				// line.
				labelRectLeft = left - labelTimePaint.measureText(timeText) - leftTextAreaWidthPad;
				canvas.drawText(timeText, labelRectLeft, lineY - 0.5f * (fontAscentTime + fontDescentTime),
						labelTimePaint);
			}
		}

		// Draw day labels
		float y = topTextAreaHeight - 0.5f * (topTextAreaHeight - labelDayFontSizePx);
		for (int index = 0; index < LINE_COUNT; index++) {

			String dayText = daysTexts.get(index);

			float lineCenterX = getLineCenterX(index, left, gridIntervalWidth);
			float dayTextWidth = labelDayPaint.measureText(dayText);

			labelRectLeft = lineCenterX - 0.5f * dayTextWidth;
			// The day-label y is measured from the view's top edge: with band height 2h and text
			// height h, y is 1.5h, and subtracting the descent places the text between 0.5h and
			// 1.5h, centered in the band.
			canvas.drawText(dayText, labelRectLeft, y - fontDescentDay, labelDayPaint);
		}
	}

	/**
	 * Each column is centered in its slot, so column 0 sits half a column width right of left.
	 */
	private float getLineCenterX(int index, float left, float gridIntervalWidth) {
		return left + (index + 0.5f) * gridIntervalWidth;
	}

	/**
	 * A span from a start day, hour and minute to an end day, hour and minute, together with its
	 * mode; isUsed marks whether it is still to be painted.
	 */
	private static class IntervalRange {
		int fromDay;
		int fromHour;
		int fromMinute;
		int toDay;
		int toHour;
		int toMinute;
		boolean isUsed;
		HeatingModeEditData modeEdit;

		public void set(int fromDay, int fromHour, int fromMinute, int toDay, int toHour, int toMinute,
				HeatingModeEditData modeEdit) {
			this.fromDay = fromDay;
			this.fromHour = fromHour;
			this.fromMinute = fromMinute;
			this.toDay = toDay;
			this.toHour = toHour;
			this.toMinute = toMinute;
			this.isUsed = true;
			this.modeEdit = modeEdit;
		}

		/**
		 * Covers the whole week, from day 0 at 00:00 to day 6 at 23:59.
		 */
		public void setFull(HeatingModeEditData modeEdit) {
			fromDay = 0;
			fromHour = 0;
			fromMinute = 0;
			toDay = 6;
			toHour = 23;
			toMinute = 59;
			this.isUsed = true;
			this.modeEdit = modeEdit;
		}
	}
}
