/*
 * Parses an INSERT statement from a token reader already past the INSERT keyword, and writes it
 * back as SQL text. The constructor reads INTO and the table name. It then reads either DEFAULT
 * VALUES or a column list, followed by either a nested SELECT or a VALUES list bound one value per
 * column. buildSql emits the same three forms, quoting names through the given replacement. The
 * inherited distinct flag marks DEFAULT VALUES, and the inherited columns hold each target name
 * with its value.
 */
package ZalroRio;

class InsertStatement2 extends SqlSelect {

    protected String keyword = "INSERT";
    /**
     * Set only for INSERT ... SELECT; when non-null it takes priority over values in buildSql.
     */
    private SelectStatement selectQuery;

    public InsertStatement2() {
    }

    public InsertStatement2(TokenReader reader) throws Exception {
        parseTable(reader);
        // DEFAULT VALUES replaces the column list, leaving columns empty.
        if (!parseDefault(reader)){
            parseColumnList(reader);
        }
        if (reader.peek().equals("SELECT")) {
            reader.next();
            selectQuery = new SelectStatement(reader);
            // The select must yield exactly as many columns as the target list.
            if (selectQuery.columns.size() != columns.size()) {
                throw reader.error(Messages.format("SQL column count does not match."));
            }
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).name.equals("*") || selectQuery.columns.get(i).name.equals("*")) {
                    throw Messages.createException("QueryException", "Column name '*' cannot be used for INSERT-SELECT query.",
                            new Object[0]);
                }
                // Each select column is aliased to its target column, pairing them by position.
                selectQuery.columns.get(i).alias = columns.get(i).name;
            }
        } else {
            // DEFAULT VALUES takes no VALUES clause.
            if (!distinct) {
                parseValues(reader);
            }
            parseComments(reader);
        }
    }

    @Override
    protected SqlSelect newInstance() {
        return new InsertStatement2();
    }

    public String buildSql(Replacement replacement) {
        StringBuilder result = new StringBuilder();
        result.append(keyword).append(" INTO ").append(replacement.quoteIdentifier(defaultTable));
        if (columns.size() > 0) {
            result.append(" (");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    result.append(", ");
                }
                result.append(replacement.quoteIdentifier(columns.get(i).name));
            }
            result.append(")");
        }
        if (selectQuery != null) {
            result.append(" ").append(selectQuery.buildSql(replacement));
        } else if (distinct) {
            result.append(" DEFAULT VALUES");
        } else if (columns.size() > 0) {
            result.append(" VALUES (");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    result.append(", ");
                }
                // Values holding an expression render themselves; others are formatted by the
                // token reader, such as a literal or an @-named parameter.
                if (columns.get(i).value.hasExpression()) {
                    result.append(columns.get(i).value.toSql(replacement));
                } else {
                    result.append(TokenReader.formatValue(columns.get(i).value, replacement));
                }
            }
            result.append(")");
        }
        return result.toString();
    }

    public void parseTable(TokenReader reader) throws Exception {
        reader.expectKeyword("INTO");
        Token tableName = reader.next();
        if (tableName.isEnd()) {
            throw reader.error(Messages.format("Expected table name but statement ended prematurely."));
        }
        statementToken = tableName;
        defaultTable = tableName.text;
    }

    public boolean parseDefault(TokenReader reader) throws Exception {
        if(reader.peek().equals("DEFAULT")){
            reader.next();
            reader.expectKeyword("VALUES");
            // Reuses the inherited distinct flag to record DEFAULT VALUES.
            distinct = true;
            return true;
        }
        return false;
    }

    public void parseColumnList(TokenReader reader) throws Exception {
        Token var;
        var = reader.next();
        if (!var.equals("(")) {
            throw reader.error(Messages.format("Expected '('. Found: {0}", reader.current()));
        }
        // The column list is read up to the closing parenthesis by the inherited parser.
        super.parseColumns(reader, ")");
    }

    public void parseValues(TokenReader reader) throws Exception {
        Token var;
        var = reader.next();
        if (!var.equals("VALUES")) {
            throw reader.error(Messages.format("Expected 'VALUES'. Found: {0}", reader.current()));
        } else if (!reader.next().equals("(")) {
            throw reader.error(Messages.format("Expected '('. Found: {0}", reader.current()));
        }
        int valueIdx = 0;
        while (true) {
            var = reader.next();
            if (var.isEnd()) {
                throw reader.error(Messages.format("Expected value but statement ended prematurely."));
            }
            // Checked before storing, so a value past the last column fails rather than growing
            // the list.
            if (valueIdx >= columns.size()) {
                throw reader.error(Messages.format("VALUE clause has more values than the column list."));
            }
            if (var.equals(Token.PARAMETER)) { // placeholder becomes a numbered parameter
                // Each '?' placeholder becomes '@' plus the next counter value, so two
                // placeholders with the counter at 0 become @0 and @1.
                var = new Token("@" + (paramCounter++), TokenType.Identifier);
            } else if (var.type == TokenType.Operator && var.equals("(")) {
                // A single value wrapped in parentheses is unwrapped, so '(5)' is stored as 5.
                var = reader.next();
                reader.expectToken(")");
            }
            columns.get(valueIdx).value = var;
            valueIdx++;
            var = reader.next();
            if (var == null) {
                throw reader.error(Messages.format("Expected ')' but statement ended prematurely."));
            }
            if (var.equals(")")) {
                // Example: columns (a, b) with VALUES (1) fail here, while VALUES (1, 2, 3) fail
                // at the earlier check.
                if (valueIdx < columns.size()) {
                    throw reader.error(Messages.format("VALUE clause has fewer values than the column list."));
                }
                return;
            } else if (!var.equals(",")) {
                throw reader.error(Messages.format("Expected ',', found '{0}'", var));
            }
        }
    }

    public SelectStatement getSelectQuery() {
        return selectQuery;
    }
}
