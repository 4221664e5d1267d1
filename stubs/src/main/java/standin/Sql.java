// Stand-in internals (not a Kingdee class): the expression tokenizer that turns the project's field expressions into H2 SQL.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class Sql {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
            "like", "between", "case", "when", "then", "else", "end", "true", "false", "as", "asc", "desc", "distinct",
            "exists", "escape"));

    private Sql() {
    }

    /** Rewrites every field path of an expression with the resolver; literals, keywords and function names stay. */
    public static String rewrite(String expr, Function<String, String> resolver) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = expr.length();
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < n && !(expr.charAt(j) == c && (j + 1 >= n || expr.charAt(j + 1) != c))) {
                    j += expr.charAt(j) == c ? 2 : 1;
                }
                out.append(expr, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_'
                        || (expr.charAt(j) == '.' && j + 1 < n && (Character.isLetter(expr.charAt(j + 1)) || expr.charAt(j + 1) == '_')))) {
                    j++;
                }
                String word = expr.substring(i, j);
                int k = j;
                while (k < n && expr.charAt(k) == ' ') {
                    k++;
                }
                boolean function = k < n && expr.charAt(k) == '(';
                out.append(function || KEYWORDS.contains(word.toLowerCase()) ? word : resolver.apply(word));
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                out.append(expr, i, j);
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Splits a select list on its top-level commas. */
    public static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(list.substring(start).trim());
        items.removeIf(String::isEmpty);
        return items;
    }

    /** A select item as { expression, column name }: "expr as name", or the expression itself as its name. */
    public static String[] item(String item) {
        String[] parts = item.trim().split("(?i)\\s+as\\s+(?=[A-Za-z_][\\w.]*$)");
        return parts.length == 2 ? new String[]{parts[0].trim(), parts[1].trim()} : new String[]{item.trim(), item.trim()};
    }

    public static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** A value as an SQL literal. */
    public static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof java.util.Date) {
            return "timestamp '" + new java.sql.Timestamp(((java.util.Date) value).getTime()) + "'";
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return literal(((kd.bos.dataentity.entity.DynamicObject) value).getPkValue());
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
