/*
 * Parses the text of a formula (originalexp) as its calculation reads it: numbers, texts in
 * quotes, elements by [name] (or 【name】) or by unique code, function calls, + - * / %,
 * comparisons, && || ! and parentheses. An element or function that the formula's data doesn't
 * hold, or text that doesn't form one expression, fails the parse with a KDBizException.
 */
package kd.swc.hsas.business.formula;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * A recursive-descent check that only validates and builds no value. The parse state lives in
 * fields, so one instance must not parse two formulas at once. Precedence rises from ||, through
 * &&, !, a single comparison, + and -, then * / %, unary signs, and finally operands.
 */
public class FormulaParseService {
    private static final String FUNCTION_ENTITY = "hsbs_function";
    /**
     * accept uses this list only to refuse an operator when a longer listed one starts at the same
     * place.
     */
    private static final String[] OPERATORS = {"==", "!=", "<>", ">=", "<=", "&&", "||", "+", "-", "*", "/", "%",
        "=", ">", "<", "!", "(", ")", ","};

    private String text;
    private int pos;
    private Map<String, Map<String, Map<String, Object>>> dataMap;

    /** Parses the formula's text against its data (entity → unique code → element), see FormulaDataServiceHelper. */
    public void parseFormula(DynamicObject formula, Map<String, Map<String, Map<String, Object>>> dataMap) {
        String exp = formula.getString("originalexp");
        if (exp == null || exp.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("公式体不能为空。", "FormulaParseService_0", "swc-hsas-business"));
        }
        this.text = exp;
        this.pos = 0;
        this.dataMap = dataMap;
        parseOr();
        skipSpace();
        if (pos < text.length()) {
            throw syntaxError();
        }
    }

    private void parseOr() {
        parseAnd();
        while (accept("||")) {
            parseAnd();
        }
    }

    private void parseAnd() {
        parseNot();
        while (accept("&&")) {
            parseNot();
        }
    }

    private void parseNot() {
        if (accept("!")) {
            // ! covers the whole comparison that follows, so "!1>2" negates "1>2".
            parseNot();
            return;
        }
        parseSum();
        // Only one comparison is taken per level. In "a<b<c" the second "<" is left over, and
        // parseFormula rejects it.
        if (accept("==") || accept("!=") || accept("<>") || accept(">=") || accept("<=") || accept("=") || accept(">")
            || accept("<")) {
            parseSum();
        }
    }

    private void parseSum() {
        parseProduct();
        while (accept("+") || accept("-")) {
            parseProduct();
        }
    }

    private void parseProduct() {
        parseUnary();
        while (accept("*") || accept("/") || accept("%")) {
            parseUnary();
        }
    }

    private void parseUnary() {
        // Signs can stack, so "--1" passes.
        if (accept("-") || accept("+")) {
            parseUnary();
            return;
        }
        skipSpace();
        // This catches an operand missing at the end of the text, as in "1+".
        if (pos >= text.length()) {
            throw syntaxError();
        }
        char c = text.charAt(pos);
        if (accept("(")) {
            parseOr();
            expect(")");
        } else if (c == '[' || c == '【') {
            // The closing bracket must be the same kind as the opening one. The name between them
            // is looked up by element name, after trimming.
            int end = text.indexOf(c == '[' ? ']' : '】', pos + 1);
            if (end < 0) {
                throw syntaxError();
            }
            String name = text.substring(pos + 1, end).trim();
            if (findElement(name, false) == null) {
                throw unknown(name);
            }
            pos = end + 1;
        } else if (c == '"' || c == '\'') {
            // A quoted text has no escapes. It ends at the next quote of the same kind, and its
            // content is not checked.
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw syntaxError();
            }
            pos = end + 1;
        } else if (Character.isDigit(c) || c == '.') {
            int start = pos;
            // Digits and dots are consumed together. "1.2.3" is then rejected by BigDecimal and
            // reported at the number's start, while ".5" passes.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            try {
                new BigDecimal(text.substring(start, pos));
            } catch (NumberFormatException e) {
                pos = start;
                throw syntaxError();
            }
        } else if (Character.isLetter(c) || c == '_') {
            // isLetter also accepts CJK letters, so such names are read as codes or function
            // names.
            parseNameOrCall();
        } else {
            throw syntaxError();
        }
    }

    /** A unique code, or a function by its number or name followed by its arguments. */
    private void parseNameOrCall() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        String name = text.substring(start, pos);
        // A bare name must be a unique code. A name followed by "(" must be a function, matched by
        // its number, name or uniquecode.
        if (!accept("(")) {
            if (findElement(name, true) == null) {
                throw unknown(name);
            }
            return;
        }
        if (!isFunction(name)) {
            throw unknown(name);
        }
        // An empty argument list is accepted, and the number of arguments is never checked.
        if (accept(")")) {
            return;
        }
        do {
            parseOr();
        } while (accept(","));
        expect(")");
    }

    /** The element of any entity with the unique code (byCode) or the name. */
    private Map<String, Object> findElement(String key, boolean byCode) {
        // Entities are searched in the map's order and the first match wins. The function entity
        // is skipped, so functions never count as elements.
        for (Map.Entry<String, Map<String, Map<String, Object>>> entity : dataMap.entrySet()) {
            if (FUNCTION_ENTITY.equals(entity.getKey())) {
                continue;
            }
            if (byCode && entity.getValue().containsKey(key)) {
                return entity.getValue().get(key);
            }
            for (Map<String, Object> element : entity.getValue().values()) {
                if (!byCode && key.equals(element.get("name"))) {
                    return element;
                }
            }
        }
        return null;
    }

    private boolean isFunction(String name) {
        Map<String, Map<String, Object>> functions = dataMap.get(FUNCTION_ENTITY);
        // Without function data, every call fails as unknown.
        if (functions == null) {
            return false;
        }
        for (Map<String, Object> function : functions.values()) {
            if (name.equals(function.get("number")) || name.equals(function.get("name"))
                || name.equals(function.get("uniquecode"))) {
                return true;
            }
        }
        return false;
    }

    private boolean accept(String op) {
        skipSpace();
        if (!text.startsWith(op, pos)) {
            return false;
        }
        // "=" is not the start of "==", nor ">" of ">=", and so on: the longer operators come first.
        for (String other : OPERATORS) {
            if (other.length() > op.length() && other.startsWith(op) && text.startsWith(other, pos)) {
                return false;
            }
        }
        // pos moves past the operator only on success. A refused operator leaves pos after the
        // skipped whitespace.
        pos += op.length();
        return true;
    }

    private void expect(String op) {
        if (!accept(op)) {
            throw syntaxError();
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private KDBizException syntaxError() {
        // The message gives the 1-based position and up to ten characters from it, or empty text
        // at the end.
        String near = pos < text.length() ? text.substring(pos, Math.min(text.length(), pos + 10)) : "";
        return new KDBizException(ResManager.loadKDString("公式语法错误：第{0}个字符附近“{1}”。", "FormulaParseService_1",
            "swc-hsas-business", pos + 1, near));
    }

    private KDBizException unknown(String name) {
        return new KDBizException(ResManager.loadKDString("公式中的“{0}”不存在或不可用。", "FormulaParseService_2",
            "swc-hsas-business", name));
    }
}
