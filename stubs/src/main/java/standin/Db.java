// Stand-in internals (not a Kingdee class): the platform's runtime for the stand-in — one H2 database behind the ORM,
// the entity metadata read from the plain JSON files, the app settings, the lock table, bill numbers and the current user.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Db {

    /** Entity number → its fields in file order: field → type, or an entry → its own fields. */
    private static final Map<String, JSONObject> META = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static Connection connection;

    public static JSONObject settings = new JSONObject();
    public static final Set<String> LOCKS = new HashSet<>();
    public static final Map<String, Integer> NUMBERS = new HashMap<>();
    public static long userId;
    public static long orgId;

    private Db() {
    }

    /** A fresh platform: empty tables for every entity, one bos_entityobject row per entity, no locks. */
    public static synchronized void boot() {
        META.clear();
        TYPES.clear();
        LOCKS.clear();
        NUMBERS.clear();
        for (String resource : new String[]{"platform-entities.json", "entities.json"}) {
            readJson(resource).forEach((entity, fields) -> META.put(entity, (JSONObject) fields));
        }
        settings = readJson("app-settings.json");
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
            }
            connection.setAutoCommit(true);
            try (Statement st = connection.createStatement()) {
                st.execute("drop all objects");
                for (String entity : META.keySet()) {
                    st.execute(createTable(entity, null, fields(entity)));
                    for (Map.Entry<String, Object> f : fields(entity).entrySet()) {
                        if (f.getValue() instanceof JSONObject) {
                            st.execute(createTable(entity, f.getKey(), (JSONObject) f.getValue()));
                        }
                    }
                }
            }
            for (String entity : META.keySet()) {
                exec("insert into \"bos_entityobject\" (\"id\", \"number\", \"name\") values (?, ?, ?)", entity, entity, entity);
            }
        } catch (SQLException e) {
            throw new KDException("stand-in boot failed: " + e.getMessage());
        }
    }

    private static JSONObject readJson(String resource) {
        try (InputStream in = Db.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new KDException("missing resource " + resource);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }

    private static String createTable(String entity, String entry, JSONObject fields) {
        StringBuilder sql = new StringBuilder("create table ").append(Sql.quote(table(entity, entry)))
                .append(" (\"id\" ").append(entry == null ? pkType(entity) : "bigint").append(" primary key");
        if (entry != null) {
            sql.append(", \"parentid\" ").append(pkType(entity)).append(", \"seq\" int");
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (!(f.getValue() instanceof JSONObject) && !"id".equals(f.getKey())) {
                sql.append(", ").append(Sql.quote(f.getKey())).append(' ').append(sqlType((String) f.getValue()));
            }
        }
        return sql.append(')').toString();
    }

    private static String pkType(String entity) {
        return "text".equals(fields(entity).get("id")) ? "varchar" : "bigint";
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "bool":
                return "boolean";
            case "int":
                return "int";
            case "long":
                return "bigint";
            case "decimal":
            case "amount":
            case "price":
                return "decfloat";
            case "date":
                return "timestamp";
            case "text":
            case "combo":
                return "varchar";
            default:
                return pkType(kind);
        }
    }

    public static Connection connection() {
        if (connection == null) {
            boot();
        }
        return connection;
    }

    // ---------------------------------------------------------------- metadata

    public static boolean isEntity(String entity) {
        connection();
        return META.containsKey(entity);
    }

    public static JSONObject fields(String entity) {
        JSONObject fields = META.get(entity);
        if (fields == null) {
            throw new KDException("实体不存在: " + entity);
        }
        return fields;
    }

    /** The fields of the header (entry == null) or of one entry. */
    public static JSONObject fields(String entity, String entry) {
        return entry == null ? fields(entity) : fields(entity).getJSONObject(entry);
    }

    public static String table(String entity, String entry) {
        return entry == null ? entity : entity + "$" + entry;
    }

    public static MainEntityType type(String entity) {
        connection();
        if (!META.containsKey(entity)) {
            return null;
        }
        return TYPES.computeIfAbsent(entity, MainEntityType::new);
    }

    // ---------------------------------------------------------------- SQL

    public static void exec(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    /** Runs a query; every row as its column values in order. */
    public static List<Object[]> rows(String sql, List<String> columns) {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            if (columns != null && columns.isEmpty()) {
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.add(md.getColumnLabel(i));
                }
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[md.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = value(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    private static Object value(Object v) {
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() < 0) {
            return ((BigDecimal) v).setScale(0);
        }
        return v;
    }

    /** A query over an entity and the entities its paths reach: SQL and column names. */
    public static final class Query {
        public final String sql;
        public final List<String> columns = new ArrayList<>();
        private final String entity;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final Map<String, String> aliases = new HashMap<>();
        private final Set<String> booleans = new HashSet<>();

        public Query(String entity, String select, QFilter[] filters, String orderBy, int limit) {
            this.entity = entity;
            fields(entity);
            List<String> items = new ArrayList<>();
            for (String item : Sql.split(select)) {
                String[] parts = Sql.item(item);
                items.add(expression(parts[0]) + " as " + Sql.quote(parts[1]));
                columns.add(parts[1]);
            }
            String where = where(filters);
            String order = orderBy == null || orderBy.trim().isEmpty() ? "" : " order by " + expression(orderBy);
            this.sql = "select " + String.join(", ", items) + from() + where + order + (limit >= 0 ? " limit " + limit : "");
        }

        private Query(String entity) {
            this.entity = entity;
            this.sql = null;
        }

        /** The ids of the header rows that the filters match. */
        static String ids(String entity, QFilter[] filters) {
            Query q = new Query(entity);
            String where = q.where(filters);
            return "select distinct t0.\"id\"" + q.from() + where;
        }

        private String from() {
            return " from " + Sql.quote(entity) + " t0" + String.join("", joins.values());
        }

        private String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        parts.add("(" + expression(f.toString()) + ")");
                    }
                }
            }
            return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
        }

        private String expression(String expr) {
            String sql = Sql.rewrite(expr, this::column);
            for (String col : booleans) {
                Matcher m = Pattern.compile(Pattern.quote(col) + "\\s*(=|<>|!=)\\s*'([^']*)'").matcher(sql);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    boolean on = "1".equals(m.group(2)) || "true".equalsIgnoreCase(m.group(2));
                    m.appendReplacement(sb, Matcher.quoteReplacement(col + " " + m.group(1) + " " + on));
                }
                sql = m.appendTail(sb).toString();
            }
            return sql;
        }

        /** A field path (org.number, entry.field, field) as a column of the main table or of a joined one. */
        private String column(String path) {
            String[] segs = path.split("\\.");
            String alias = "t0";
            JSONObject fields = fields(entity);
            int i = 0;
            String entry = fields.get(segs[0]) instanceof JSONObject ? segs[0] : null;
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                if (entry == null && !fields.containsKey(segs[0]) && f.getValue() instanceof JSONObject
                        && ((JSONObject) f.getValue()).containsKey(segs[0])) {
                    entry = f.getKey();
                }
            }
            if (entry != null) {
                alias = join("e", entry, "left join " + Sql.quote(table(entity, entry)) + " %s on %s.\"parentid\" = t0.\"id\"");
                fields = fields.getJSONObject(entry);
                i = entry.equals(segs[0]) ? 1 : 0;
                if (i == segs.length) {
                    return alias + ".\"id\"";
                }
            }
            for (; i < segs.length; i++) {
                String seg = segs[i];
                Object kind = "id".equals(seg) ? "long" : fields.get(seg);
                if (!(kind instanceof String)) {
                    throw new KDException("实体 " + entity + " 中不存在属性 " + path);
                }
                String col = alias + "." + Sql.quote(seg);
                if (i == segs.length - 1) {
                    if ("bool".equals(kind)) {
                        booleans.add(col);
                    }
                    return col;
                }
                if (!META.containsKey(kind)) {
                    throw new KDException("实体 " + entity + " 中不存在属性 " + path);
                }
                alias = join("j", alias + "." + seg, "left join " + Sql.quote((String) kind) + " %s on %s.\"id\" = " + col);
                fields = fields((String) kind);
            }
            return alias + ".\"id\"";
        }

        private String join(String prefix, String key, String template) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = prefix + (aliases.size() + 1);
                aliases.put(key, alias);
                joins.put(key, " " + String.format(template, alias, alias));
            }
            return alias;
        }
    }

    /** Evaluates an expression in H2, each field path replaced by its value as a literal. */
    public static Object evaluate(String expression, java.util.function.Function<String, Object> values) {
        return rows("select " + Sql.rewrite(expression, path -> Sql.literal(values.apply(path))), null).get(0)[0];
    }

    /** A field path of an object: base data fields lead on to their own fields. */
    public static Object read(DynamicObject obj, String path) {
        Object value = obj;
        for (String key : path.split("\\.")) {
            value = value instanceof DynamicObject ? ((DynamicObject) value).get(key) : null;
        }
        return value;
    }

    // ---------------------------------------------------------------- ORM

    public static DynamicObject newObject(String entity, String entry) {
        DynamicObject obj = new DynamicObject(entity, entry);
        for (Map.Entry<String, Object> f : fields(entity, entry).entrySet()) {
            Object kind = f.getValue();
            put(obj, f.getKey(), kind instanceof JSONObject ? new DynamicObjectCollection(entity, f.getKey()) : fromDb((String) kind, null));
        }
        put(obj, "id", entry == null && "text".equals(fields(entity).get("id")) ? "" : 0L);
        return obj;
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        return loadWhere(entity, "\"id\" in (" + Query.ids(entity, filters) + ")");
    }

    public static List<DynamicObject> loadByIds(String entity, List<?> ids) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        String in = ids.stream().map(id -> Sql.literal(key(entity, id))).collect(Collectors.joining(","));
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject obj : loadWhere(entity, "\"id\" in (" + in + ")")) {
            byId.put(obj.getPkValue(), obj);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = byId.get(key(entity, id));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    private static Object key(String entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if ("varchar".equals(pkType(entity)) || id == null) {
            return id == null ? null : id.toString();
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }

    private static List<DynamicObject> loadWhere(String entity, String where) {
        JSONObject fields = fields(entity);
        List<String> cols = new ArrayList<>();
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (Object[] row : rows("select * from " + Sql.quote(entity) + " where " + where + " order by \"id\"", cols)) {
            DynamicObject obj = read(newObject(entity, null), cols, row, fields);
            byId.put(obj.getPkValue(), obj);
            result.add(obj);
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject && !result.isEmpty()) {
                List<String> ecols = new ArrayList<>();
                String sql = "select * from " + Sql.quote(table(entity, f.getKey())) + " where \"parentid\" in (select \"id\" from "
                        + Sql.quote(entity) + " where " + where + ") order by \"parentid\", \"seq\"";
                for (Object[] row : rows(sql, ecols)) {
                    DynamicObject parent = byId.get(row[ecols.indexOf("parentid")]);
                    DynamicObject line = read(newObject(entity, f.getKey()), ecols, row, (JSONObject) f.getValue());
                    parent.getDynamicObjectCollection(f.getKey()).add(line);
                }
            }
        }
        return result;
    }

    private static DynamicObject read(DynamicObject obj, List<String> cols, Object[] row, JSONObject fields) {
        for (int i = 0; i < cols.size(); i++) {
            Object kind = fields.get(cols.get(i));
            if ("id".equals(cols.get(i))) {
                put(obj, "id", row[i]);
            } else if (kind instanceof String) {
                put(obj, cols.get(i), fromDb((String) kind, row[i]));
            }
        }
        Host.set(obj, "stored", true);
        return obj;
    }

    /** A stored value as the ORM hands it out: empty texts as "", empty booleans as false, empty numbers as 0. */
    private static Object fromDb(String kind, Object v) {
        if (v != null) {
            return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
        }
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "bool":
                return false;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
            case "amount":
            case "price":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    private static Object toDb(String kind, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "text":
            case "combo":
                return v.toString();
            case "bool":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
            case "decimal":
            case "amount":
            case "price":
                return v.toString().isEmpty() ? null : new BigDecimal(v.toString());
            case "date":
                return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
            default:
                return key(kind, v);
        }
    }

    private static Map<String, Object> values(DynamicObject obj) {
        return Host.get(obj, "values");
    }

    private static void put(DynamicObject obj, String key, Object value) {
        values(obj).put(key, value);
    }

    /** Inserts new objects with fresh ids and updates loaded ones, entries included. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String entity = Host.get(obj, "entity");
            Object id = obj.getPkValue();
            if (id == null || "".equals(id) || Long.valueOf(0).equals(id)) {
                id = ID.genLongId();
                put(obj, "id", id);
            }
            boolean stored = Host.get(obj, "stored");
            if (stored) {
                write(entity, null, obj, "update " + Sql.quote(entity) + " set %s where \"id\" = ?", id, null);
            } else {
                write(entity, null, obj, "insert into " + Sql.quote(entity) + " (%s, \"id\") values (%s, ?)", id, null);
            }
            for (Map.Entry<String, Object> f : fields(entity).entrySet()) {
                if (f.getValue() instanceof JSONObject) {
                    String table = Sql.quote(table(entity, f.getKey()));
                    exec("delete from " + table + " where \"parentid\" = ?", id);
                    int seq = 0;
                    for (DynamicObject line : obj.getDynamicObjectCollection(f.getKey())) {
                        Object lineId = line.getPkValue();
                        if (lineId == null || Long.valueOf(0).equals(lineId)) {
                            lineId = ID.genLongId();
                            put(line, "id", lineId);
                        }
                        write(entity, f.getKey(), line, "insert into " + table + " (%s, \"parentid\", \"seq\", \"id\") values (%s, ?, ?, ?)",
                                id, new Object[]{seq++, lineId});
                    }
                }
            }
            Host.set(obj, "stored", true);
        }
    }

    private static void write(String entity, String entry, DynamicObject obj, String template, Object id, Object[] more) {
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        Map<String, Object> values = values(obj);
        for (Map.Entry<String, Object> f : fields(entity, entry).entrySet()) {
            if (f.getValue() instanceof String && !"id".equals(f.getKey())) {
                cols.add(Sql.quote(f.getKey()));
                params.add(toDb((String) f.getValue(), values.get(f.getKey())));
            }
        }
        params.add(id);
        if (more != null) {
            params.addAll(java.util.Arrays.asList(more));
        }
        String sql = template.startsWith("update")
                ? String.format(template, cols.stream().map(c -> c + " = ?").collect(Collectors.joining(", ")))
                : String.format(template, String.join(", ", cols), cols.stream().map(c -> "?").collect(Collectors.joining(", ")));
        exec(sql, params.toArray());
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object[]> ids = rows(Query.ids(entity, filters), null);
        for (Object[] id : ids) {
            for (Map.Entry<String, Object> f : fields(entity).entrySet()) {
                if (f.getValue() instanceof JSONObject) {
                    exec("delete from " + Sql.quote(table(entity, f.getKey())) + " where \"parentid\" = ?", id[0]);
                }
            }
            exec("delete from " + Sql.quote(entity) + " where \"id\" = ?", id[0]);
        }
        return ids.size();
    }

    /** The stored value a field of an object is set to: a basedata field may be set to an object or to an id. */
    public static Object convert(String entity, String entry, String key, Object value) {
        Object kind = fields(entity, entry).get(key);
        if (kind instanceof String && META.containsKey(kind) && value != null && !(value instanceof DynamicObject)) {
            return key((String) kind, value);
        }
        return value;
    }
}
