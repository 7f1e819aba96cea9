// Stand-in for ActiveObjects' Query: select list, raw where clause with parameters, order, limit and offset.
package net.java.ao;

public class Query {

    private final String fields;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int limit = -1;
    private int offset = -1;

    private Query(String fields) {
        this.fields = fields;
    }

    public static Query select() {
        return new Query("*");
    }

    public static Query select(String fields) {
        return new Query(fields);
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params;
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getFields() {
        return fields;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
