// Stand-in for the Kingdee Cosmic class kd.bos.orm.query.QFilter: a condition kept as its text, e.g.
// billstatus = 'C', id not in (1,2); the stand-in's queries compile that text to SQL.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.stream.Collectors;

import standin.Sql;

public class QFilter {

    private String text;

    public QFilter(String property, String cp, Object value) {
        String operand = value instanceof Collection
                ? ((Collection<?>) value).stream().map(Sql::literal).collect(Collectors.joining(",", "(", ")"))
                : Sql.literal(value);
        this.text = property + " " + cp + " " + operand;
    }

    private QFilter(String text) {
        this.text = text;
    }

    public static QFilter of(String expression, Object... params) {
        String text = expression;
        for (Object param : params) {
            text = text.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(Sql.literal(param)));
        }
        return new QFilter(text);
    }

    public QFilter and(QFilter other) {
        text = "(" + text + ") and (" + other.text + ")";
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        return text;
    }
}
