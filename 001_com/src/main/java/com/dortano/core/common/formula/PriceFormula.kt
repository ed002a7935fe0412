/*
 * Parses price formula text into a tree of nodes and evaluates that tree against variable values
 * to get a Price. parse runs the recursive-descent Parser once over the text and turns any
 * FormulaException into ParsedFormula.SyntaxError. PriceFormula keeps the resulting tree and
 * collects its variable names when it is built. evaluate uppercases the supplied names and reports
 * missing variables before walking the tree. The tree is then computed as an exact BigDecimal,
 * runtime FormulaExceptions become EvaluationResult.Error, and too large a magnitude is refused
 * before the value is rounded to four places. A Parser holds one mutable cursor and serves a
 * single text.
 */
package com.dortano.core.common.formula

import com.dortano.core.common.value.Price
import com.dortano.core.common.value.PriceVariableValue
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * A price formula such as `COMEX_CU * 0.85 - 0.10` or `MAX(FLOOR(COMEX_CU * 0.85, 0.05), 0)`:
 * numbers, price variables, `+ - * /`, parentheses and the spreadsheet-style functions ROUND,
 * ROUNDUP, ROUNDDOWN (to 0 to 4 decimal places), FLOOR, CEILING (to a multiple), MIN and MAX.
 * Variable and function names ignore letter case.
 */
class PriceFormula private constructor(private val root: Node) {

    /** True when the formula uses no variables, so its value is fixed. */
    val isConstant: Boolean get() = variableNames.isEmpty()

    /** The variable names as written in the formula. */
    val variableNames: Set<String> = buildSet { root.collectVariables(this) }

    /** The formula's price for the given variable values; a variable matches ignoring case. */
    fun evaluate(variables: Map<String, PriceVariableValue>): EvaluationResult {
        // Uppercased keys let "comex_cu" and "COMEX_CU" reach the same entry; if two supplied keys
        // differ only in case, the later one in map order wins.
        val byName = variables.mapKeys { it.key.uppercase() }
        // Every missing name is listed, not just the first, and checking here means
        // Variable.evaluate's getValue finds each name; e.g. "A + b" with only "a" supplied gives
        // "Unknown variable: b".
        val unknown = variableNames.filter { it.uppercase() !in byName }
        if (unknown.isNotEmpty()) {
            return EvaluationResult.Error(FormulaErrorKind.UNKNOWN_VARIABLE, "Unknown variable: ${unknown.joinToString(", ")}")
        }
        return try {
            val value = root.evaluate(byName)
            // The cap applies to the exact, unrounded value: 1000000000 passes, 1000000000.00001
            // does not; at four places the largest accepted price is 10^13 ten-thousandths, well
            // inside a Long.
            if (value.abs() > MAX_PRICE) {
                EvaluationResult.Error(FormulaErrorKind.OVERFLOW, "The price is too large")
            } else {
                // Price.of rounds half up to four places, so 0.85005 becomes 0.8501.
                EvaluationResult.Value(Price.of(value))
            }
        } catch (e: FormulaException) {
            // The kind comes from where the exception was thrown: Binary for division by zero,
            // FormulaFunction for bad places or multiples.
            EvaluationResult.Error(e.kind, e.message.orEmpty())
        }
    }

    companion object {
        /** The largest price a formula may come to. */
        private val MAX_PRICE = BigDecimal("1000000000")

        /**
         * Only ASCII letters, digits and underscores, not starting with a digit; isValidIdentifier
         * further rejects function names such as "min" in any case.
         */
        private val identifier = Regex("[A-Za-z_][A-Za-z0-9_]*")

        /** Whether [name] can name a price variable in a formula. */
        fun isValidIdentifier(name: String): Boolean =
            identifier.matches(name) && name.uppercase() !in FormulaFunction.byName

        /**
         * Empty or whitespace-only text is Blank, kept apart from a SyntaxError.
         */
        fun parse(text: String): ParsedFormula {
            if (text.isBlank()) return ParsedFormula.Blank
            return try {
                // parseFormula only succeeds when the whole text has been read.
                ParsedFormula.Valid(PriceFormula(Parser(text).parseFormula()))
            } catch (e: FormulaException) {
                ParsedFormula.SyntaxError(e.message.orEmpty())
            }
        }
    }
}

sealed interface ParsedFormula {
    data object Blank : ParsedFormula
    data class SyntaxError(val detail: String) : ParsedFormula
    data class Valid(val formula: PriceFormula) : ParsedFormula
}

sealed interface EvaluationResult {
    /** A formula that comes to no price. */
    data object Empty : EvaluationResult
    data class Value(val value: Price) : EvaluationResult
    data class Error(val kind: FormulaErrorKind, val detail: String) : EvaluationResult
}

enum class FormulaErrorKind {
    SYNTAX,
    UNKNOWN_VARIABLE,
    DIVISION_BY_ZERO,
    OVERFLOW,
    OUT_OF_RANGE,
}

/**
 * Carries its kind from the Parser (always SYNTAX) or from evaluation (DIVISION_BY_ZERO,
 * OUT_OF_RANGE).
 */
private class FormulaException(val kind: FormulaErrorKind, message: String) : Exception(message)

/** Division keeps this many significant digits before the result is rounded to a price. */
private val divisionContext = MathContext.DECIMAL128

/**
 * The arity range is checked by Parser.parseCall once all arguments are parsed; MIN and MAX take
 * one or more.
 */
private enum class FormulaFunction(val arity: IntRange) {
    ROUND(2..2), ROUNDUP(2..2), ROUNDDOWN(2..2), FLOOR(2..2), CEILING(2..2), MIN(1..Int.MAX_VALUE), MAX(1..Int.MAX_VALUE);

    fun apply(arguments: List<BigDecimal>): BigDecimal = when (this) {
        // ROUND(2.345, 2) is 2.35; ROUNDUP rounds away from zero and ROUNDDOWN toward it, so
        // ROUNDUP(-1.231, 2) is -1.24 and ROUNDDOWN(-1.239, 2) is -1.23.
        ROUND -> arguments[0].setScale(places(arguments[1]), RoundingMode.HALF_UP)
        ROUNDUP -> arguments[0].setScale(places(arguments[1]), RoundingMode.UP)
        ROUNDDOWN -> arguments[0].setScale(places(arguments[1]), RoundingMode.DOWN)
        // FLOOR rounds toward minus infinity and CEILING toward plus infinity, both to a multiple
        // of the second argument.
        FLOOR -> toMultiple(arguments[0], arguments[1], RoundingMode.FLOOR)
        CEILING -> toMultiple(arguments[0], arguments[1], RoundingMode.CEILING)
        // The list is never empty here because the parser enforces an arity of at least one.
        MIN -> arguments.min()
        MAX -> arguments.max()
    }

    private fun places(value: BigDecimal): Int {
        // Any whole number from 0 to 4 is accepted whatever its scale: 2.0 strips to 2 and passes,
        // 2.5 fails, so toInt below is exact.
        if (value.stripTrailingZeros().scale() > 0 || value < BigDecimal.ZERO || value > BigDecimal(4)) {
            throw FormulaException(FormulaErrorKind.OUT_OF_RANGE, "$name takes 0 to 4 decimal places")
        }
        return value.toInt()
    }

    private fun toMultiple(value: BigDecimal, multiple: BigDecimal, rounding: RoundingMode): BigDecimal {
        if (multiple.signum() == 0) throw FormulaException(FormulaErrorKind.DIVISION_BY_ZERO, "$name to a multiple of 0")
        if (multiple.signum() < 0) throw FormulaException(FormulaErrorKind.OUT_OF_RANGE, "$name needs a positive multiple")
        // Divides to a whole quotient and multiplies back: FLOOR(0.8733, 0.05) gives 17.466,
        // rounded to 17, times 0.05 is 0.85; CEILING gives 18, so 0.90.
        return value.divide(multiple, 0, rounding).multiply(multiple)
    }

    companion object {
        /**
         * Keys are the uppercase enum names, so callers uppercase a name before looking it up.
         */
        val byName = entries.associateBy { it.name }
    }
}

/**
 * Each evaluate receives the map with uppercased keys; collectVariables adds nothing by default,
 * which is what Number relies on.
 */
private sealed interface Node {
    fun evaluate(variables: Map<String, PriceVariableValue>): BigDecimal
    fun collectVariables(names: MutableSet<String>) {}

    class Number(val value: BigDecimal) : Node {
        override fun evaluate(variables: Map<String, PriceVariableValue>) = value
    }

    class Variable(val name: String) : Node {
        /**
         * Looks the name up uppercased; PriceFormula.evaluate has already confirmed it is present.
         */
        override fun evaluate(variables: Map<String, PriceVariableValue>) = variables.getValue(name.uppercase()).value
        override fun collectVariables(names: MutableSet<String>) {
            names += name
        }
    }

    class Negate(val operand: Node) : Node {
        override fun evaluate(variables: Map<String, PriceVariableValue>): BigDecimal = operand.evaluate(variables).negate()
        override fun collectVariables(names: MutableSet<String>) = operand.collectVariables(names)
    }

    /**
     * The operator is one of + - * / from peekOperator, so '/' is the only case left for else; the
     * left side is evaluated before the right.
     */
    class Binary(val operator: Char, val left: Node, val right: Node) : Node {
        override fun evaluate(variables: Map<String, PriceVariableValue>): BigDecimal {
            val a = left.evaluate(variables)
            val b = right.evaluate(variables)
            return when (operator) {
                '+' -> a.add(b)
                '-' -> a.subtract(b)
                '*' -> a.multiply(b)
                else -> {
                    // signum also catches zeros written with a scale such as 0.00; without this
                    // check divide would throw an ArithmeticException.
                    if (b.signum() == 0) throw FormulaException(FormulaErrorKind.DIVISION_BY_ZERO, "Division by zero")
                    // DECIMAL128 keeps 34 significant digits, so 1/3 gives a long run of 3s
                    // instead of failing on a non-terminating result; Price.of then rounds to four
                    // places.
                    a.divide(b, divisionContext)
                }
            }
        }

        override fun collectVariables(names: MutableSet<String>) {
            left.collectVariables(names)
            right.collectVariables(names)
        }
    }

    /**
     * All arguments are evaluated, in order, before the function is applied.
     */
    class Call(val function: FormulaFunction, val arguments: List<Node>) : Node {
        override fun evaluate(variables: Map<String, PriceVariableValue>) =
            function.apply(arguments.map { it.evaluate(variables) })

        override fun collectVariables(names: MutableSet<String>) = arguments.forEach { it.collectVariables(names) }
    }
}

/** Recursive descent over `sum := product (("+" | "-") product)*`, `product := unary (("*" | "/") unary)*`. */
private class Parser(private val text: String) {
    /**
     * Index of the next unread character; each parse method leaves it just past what it consumed.
     */
    private var position = 0

    fun parseFormula(): Node {
        val node = parseSum()
        skipSpaces()
        // Leftover text is an error: "1 2" fails with "Unexpected '2'".
        if (position < text.length) fail("Unexpected '${text[position]}'")
        return node
    }

    private fun parseSum(): Node {
        var node = parseProduct()
        while (true) {
            val operator = peekOperator("+-") ?: return node
            // Folding into the left operand makes the operators left-associative: "10 - 3 - 2" is
            // (10 - 3) - 2 = 5.
            node = Node.Binary(operator, node, parseProduct())
        }
    }

    private fun parseProduct(): Node {
        // Because each sum operand is a product, * and / bind tighter: "1 + 2 * 3" is 7.
        var node = parseUnary()
        while (true) {
            val operator = peekOperator("*/") ?: return node
            node = Node.Binary(operator, node, parseUnary())
        }
    }

    private fun parseUnary(): Node {
        skipSpaces()
        // Prefix signs nest, so "--2" is Negate(Negate(2)); a plus sign simply drops out, and "2 *
        // -3" is allowed.
        return when (text.getOrNull(position)) {
            '-' -> { position++; Node.Negate(parseUnary()) }
            '+' -> { position++; parseUnary() }
            else -> parsePrimary()
        }
    }

    private fun parsePrimary(): Node {
        skipSpaces()
        val start = position
        // The text ended where an operand was expected, as in "1 +".
        val char = text.getOrNull(position) ?: fail("Incomplete formula")
        return when {
            char == '(' -> {
                position++
                val node = parseSum()
                expect(')')
                node
            }
            char.isDigit() || char == '.' -> {
                // Takes any run of digits and dots; ".5" parses, while "1.2.3" fails
                // toBigDecimalOrNull and becomes a syntax error.
                while (position < text.length && (text[position].isDigit() || text[position] == '.')) position++
                val number = text.substring(start, position)
                Node.Number(number.toBigDecimalOrNull() ?: fail("Invalid number '$number'"))
            }
            char.isLetter() || char == '_' -> {
                while (position < text.length && (text[position].isLetterOrDigit() || text[position] == '_')) position++
                val name = text.substring(start, position)
                skipSpaces()
                // A name followed, even after spaces, by "(" is a call; otherwise it is a variable
                // kept exactly as written, so "MIN" alone is a variable.
                if (text.getOrNull(position) == '(') parseCall(name) else Node.Variable(name)
            }
            else -> fail("Unexpected '$char'")
        }
    }

    private fun parseCall(name: String): Node {
        val function = FormulaFunction.byName[name.uppercase()] ?: fail("Unknown function $name")
        position++
        val arguments = mutableListOf<Node>()
        skipSpaces()
        // "MAX()" yields no arguments and then fails the arity check as "MAX takes at least 1
        // arguments".
        if (text.getOrNull(position) != ')') {
            while (true) {
                arguments += parseSum()
                skipSpaces()
                // Arguments are separated by commas; "MIN(1,)" fails inside parsePrimary with
                // "Unexpected ')'".
                if (text.getOrNull(position) != ',') break
                position++
            }
        }
        expect(')')
        if (arguments.size !in function.arity) {
            // Fixed arity gives "ROUND takes 2 arguments"; open arity gives "at least 1".
            fail("${function.name} takes ${if (function.arity.first == function.arity.last) "${function.arity.first}" else "at least ${function.arity.first}"} arguments")
        }
        return Node.Call(function, arguments)
    }

    private fun peekOperator(operators: String): Char? {
        skipSpaces()
        // The character is consumed only when it matches; otherwise null ends the caller's loop.
        val char = text.getOrNull(position)?.takeIf { it in operators } ?: return null
        position++
        return char
    }

    private fun expect(char: Char) {
        skipSpaces()
        // "(1 + 2" gives "Missing ')'" and "(1 2)" gives "Expected ')' before '2'".
        if (text.getOrNull(position) != char) fail(if (position < text.length) "Expected '$char' before '${text[position]}'" else "Missing '$char'")
        position++
    }

    private fun skipSpaces() {
        while (position < text.length && text[position].isWhitespace()) position++
    }

    private fun fail(detail: String): Nothing = throw FormulaException(FormulaErrorKind.SYNTAX, detail)
}
