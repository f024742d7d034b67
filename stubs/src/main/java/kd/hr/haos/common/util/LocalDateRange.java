// Stand-in for the sibling org module's closed date range (whole days, both ends included).
package kd.hr.haos.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class LocalDateRange {
    public static final LocalDateRange ALL = new LocalDateRange(LocalDate.MIN, LocalDate.MAX);

    private final LocalDate start;
    private final LocalDate endInclusive;

    private LocalDateRange(LocalDate start, LocalDate endInclusive) {
        if (endInclusive.isBefore(start)) {
            throw new IllegalArgumentException("range ends before it starts: " + start + " - " + endInclusive);
        }
        this.start = start;
        this.endInclusive = endInclusive;
    }

    public static LocalDateRange ofClosed(Date start, Date endInclusive) {
        return new LocalDateRange(toLocalDate(start), toLocalDate(endInclusive));
    }

    private static LocalDate toLocalDate(Date date) {
        return java.time.Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEndInclusive() {
        return endInclusive;
    }

    public boolean contains(LocalDate date) {
        return !date.isBefore(start) && !date.isAfter(endInclusive);
    }

    public boolean encloses(LocalDateRange other) {
        return !other.start.isBefore(start) && !other.endInclusive.isAfter(endInclusive);
    }

    public boolean overlaps(LocalDateRange other) {
        return !other.start.isAfter(endInclusive) && !start.isAfter(other.endInclusive);
    }

    /** True when one range ends the day before the other starts. */
    public boolean abuts(LocalDateRange other) {
        return next(endInclusive).equals(other.start) || next(other.endInclusive).equals(start);
    }

    private static LocalDate next(LocalDate date) {
        return date.equals(LocalDate.MAX) ? date : date.plusDays(1);
    }

    private static LocalDate previous(LocalDate date) {
        return date.equals(LocalDate.MIN) ? date : date.minusDays(1);
    }

    public LocalDateRange intersection(LocalDateRange other) {
        if (!overlaps(other)) {
            throw new IllegalArgumentException(this + " and " + other + " do not overlap");
        }
        LocalDate s = start.isAfter(other.start) ? start : other.start;
        LocalDate e = endInclusive.isBefore(other.endInclusive) ? endInclusive : other.endInclusive;
        return new LocalDateRange(s, e);
    }

    /** The smallest range holding both. */
    public LocalDateRange span(LocalDateRange other) {
        LocalDate s = start.isBefore(other.start) ? start : other.start;
        LocalDate e = endInclusive.isAfter(other.endInclusive) ? endInclusive : other.endInclusive;
        return new LocalDateRange(s, e);
    }

    /** The union of two ranges that overlap or abut. */
    public LocalDateRange union(LocalDateRange other) {
        if (!overlaps(other) && !abuts(other)) {
            throw new IllegalArgumentException(this + " and " + other + " are not connected");
        }
        return span(other);
    }

    /** The parts of this range that none of the given ranges cover, in date order. */
    public List<LocalDateRange> subtract(List<LocalDateRange> others) {
        List<LocalDateRange> rest = new ArrayList<>();
        rest.add(this);
        for (LocalDateRange cut : others) {
            List<LocalDateRange> next = new ArrayList<>();
            for (LocalDateRange piece : rest) {
                if (!piece.overlaps(cut)) {
                    next.add(piece);
                    continue;
                }
                if (piece.start.isBefore(cut.start)) {
                    next.add(new LocalDateRange(piece.start, previous(cut.start)));
                }
                if (piece.endInclusive.isAfter(cut.endInclusive)) {
                    next.add(new LocalDateRange(next(cut.endInclusive), piece.endInclusive));
                }
            }
            rest = next;
        }
        rest.sort((a, b) -> a.start.compareTo(b.start));
        return rest;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalDateRange)) {
            return false;
        }
        LocalDateRange that = (LocalDateRange) o;
        return start.equals(that.start) && endInclusive.equals(that.endInclusive);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, endInclusive);
    }

    @Override
    public String toString() {
        return "[" + start + ", " + endInclusive + "]";
    }
}
