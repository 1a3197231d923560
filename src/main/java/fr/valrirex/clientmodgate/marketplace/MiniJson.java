/*
 * Parses JSON text into plain Java values (LinkedHashMap for objects, which keeps key order,
 * ArrayList for arrays, and String, BigDecimal for every number, Boolean and null) and offers
 * typed accessors that turn a wrong shape into a MarketplaceException. parse builds one Parser
 * over the whole input, reads a single root value, skips trailing whitespace and refuses anything
 * left over. The Parser reads by recursive descent, and its only state is a cursor into the
 * string: each method starts at the cursor, advances it past what it read and leaves it on the
 * next unread character. Every failure, from a syntax error to excessive nesting, carries the
 * REMOTE_RESPONSE error kind.
 */
package fr.valrirex.clientmodgate.marketplace;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MiniJson {
   private static final int MAX_DEPTH = 64;

   private MiniJson() {
   }

   /**
    * Null input is refused before any Parser exists. For "[1] " the root array is read, the
    * trailing space is skipped and the cursor reaches the end. For "[1] x" the x is left unread,
    * so the input is refused as trailing data.
    */
   static Object parse(String input) throws MarketplaceException {
      if (input == null) {
         throw invalid("JSON input is null");
      } else {
         MiniJson.Parser parser = new MiniJson.Parser(input);
         Object value = parser.value(0);
         parser.whitespace();
         if (!parser.finished()) {
            throw invalid("JSON contains trailing data");
         } else {
            return value;
         }
      }
   }

   /**
    * The unchecked cast relies on maps coming from parse, whose object keys are always strings.
    * field only names the value in the error message.
    */
   static Map<String, Object> object(Object value, String field) throws MarketplaceException {
      if (value instanceof Map<?, ?> raw) {
         return (Map<String, Object>)raw;
      } else {
         throw invalid(field + " must be an object");
      }
   }

   /**
    * Only checks that the value is a List; the types of its elements are not checked here.
    */
   static List<Object> array(Object value, String field) throws MarketplaceException {
      if (value instanceof List<?> raw) {
         return (List<Object>)raw;
      } else {
         throw invalid(field + " must be an array");
      }
   }

   static String string(Object value, String field) throws MarketplaceException {
      if (value instanceof String text) {
         return text;
      } else {
         throw invalid(field + " must be a string");
      }
   }

   /**
    * Returns fallback for anything that is not a string, including a missing key (null) or a
    * number, so it never throws.
    */
   static String optionalString(Object value, String fallback) {
      return value instanceof String text ? text : fallback;
   }

   /**
    * Numbers always arrive as BigDecimal. longValueExact accepts a number only when it has no
    * nonzero fraction and fits in a long. For example 2.0 and 1e3 give 2 and 1000, while 1.5 and
    * 1e20 are refused as not an integer.
    */
   static long longValue(Object value, String field) throws MarketplaceException {
      if (value instanceof BigDecimal number) {
         try {
            return number.longValueExact();
         } catch (ArithmeticException exception) {
            throw invalid(field + " must be an integer");
         }
      } else {
         throw invalid(field + " must be a number");
      }
   }

   /**
    * Like optionalString, a missing or non-boolean value yields fallback instead of an error.
    */
   static boolean bool(Object value, boolean fallback) {
      return value instanceof Boolean flag ? flag : fallback;
   }

   private static MarketplaceException invalid(String message) {
      return new MarketplaceException(MarketplaceError.REMOTE_RESPONSE, message);
   }

   private static final class Parser {
      private final String input;
      /**
       * Index of the next unread character. Every parsing method shares it, and it only ever moves
       * forward.
       */
      private int position;

      private Parser(String input) {
         this.input = input;
      }

      /**
       * depth counts the containers that enclose this value. object and array receive depth + 1
       * and pass it unchanged to their members, so a value nested inside more than 64 containers
       * is refused before the recursion goes deeper. The first non-whitespace character picks the
       * branch. Anything other than a quote, bracket, brace or the first letter of a literal goes
       * to number, so an unexpected character is reported as an invalid number.
       */
      private Object value(int depth) throws MarketplaceException {
         if (depth > MAX_DEPTH) {
            throw MiniJson.invalid("JSON nesting is too deep");
         } else {
            this.whitespace();
            if (this.finished()) {
               throw MiniJson.invalid("Unexpected end of JSON");
            } else {
               Object parsed;
               switch (this.input.charAt(this.position)) {
                  case '"':
                     parsed = this.string();
                     break;
                  case '[':
                     parsed = this.array(depth + 1);
                     break;
                  case 'f':
                     parsed = this.literal("false", false);
                     break;
                  case 'n':
                     parsed = this.literal("null", null);
                     break;
                  case 't':
                     parsed = this.literal("true", true);
                     break;
                  case '{':
                     parsed = this.object(depth + 1);
                     break;
                  default:
                     parsed = this.number();
               }

               return parsed;
            }
         }
      }

      /**
       * Called with the cursor on '{', which the first increment skips. Each member is a string
       * key, a colon, a value, and then either '}' or a comma. After a comma the loop demands
       * another key, so a trailing comma fails as a non-string key. A duplicate key is refused
       * rather than overwritten. The check runs after the value is parsed, so errors inside that
       * value are reported first.
       */
      private Map<String, Object> object(int depth) throws MarketplaceException {
         this.position++;
         Map<String, Object> result = new LinkedHashMap<>();
         this.whitespace();
         if (this.consume('}')) {
            return result;
         } else {
            while (true) {
               this.whitespace();
               if (!this.finished() && this.input.charAt(this.position) == '"') {
                  String key = this.string();
                  this.whitespace();
                  this.require(':');
                  Object value = this.value(depth);
                  if (result.containsKey(key)) {
                     throw MiniJson.invalid("Duplicate JSON object key: " + key);
                  }

                  result.put(key, value);
                  this.whitespace();
                  if (this.consume('}')) {
                     return result;
                  }

                  this.require(',');
               } else {
                  throw MiniJson.invalid("JSON object key must be a string");
               }
            }
         }
      }

      /**
       * Called with the cursor on '['. After a comma, value is called again, so a trailing comma
       * sends ']' to number, where it fails as an invalid number.
       */
      private List<Object> array(int depth) throws MarketplaceException {
         this.position++;
         List<Object> result = new ArrayList<>();
         this.whitespace();
         if (this.consume(']')) {
            return result;
         } else {
            while (true) {
               result.add(this.value(depth));
               this.whitespace();
               if (this.consume(']')) {
                  return result;
               }

               this.require(',');
            }
         }
      }

      /**
       * Reads from the opening quote to the closing one and decodes escapes as it goes. A raw
       * character below a space must be escaped, and reaching the end without a closing quote
       * fails.
       */
      private String string() throws MarketplaceException {
         this.require('"');
         StringBuilder result = new StringBuilder();

         while (!this.finished()) {
            char value = this.input.charAt(this.position++);
             switch (value) {
                 case '"':
                     return result.toString();
                 case '\\':
                     if (this.finished()) {
                         throw MiniJson.invalid("Truncated JSON escape sequence");
                     } else {
                         char escaped = this.input.charAt(this.position++);
                         switch (escaped) {
                             case 'b':
                                 result.append('\b');
                                 break;
                             case 'f':
                                 result.append('\f');
                                 break;
                             case 'n':
                                 result.append('\n');
                                 break;
                             case 'r':
                                 result.append('\r');
                                 break;
                             case 't':
                                 result.append('\t');
                                 break;
                             case 'u':
                                 this.appendUnicode(result);
                                 break;
                             case '"':
                             case '/':
                             case '\\':
                                 result.append(escaped);
                                 break;
                             default:
                                 throw MiniJson.invalid("Invalid JSON escape sequence");
                         }
                         // Leaves the outer switch, so an escaped character skips the
                         // control-character check in the default branch.
                         break;
                     }
                 default:
                     if (value < ' ') {
                         throw MiniJson.invalid("Control character in JSON string");
                     }
                     result.append(value);
                     break;
             }
         }

          throw MiniJson.invalid("Unterminated JSON string");
      }

      private void appendUnicode(StringBuilder result) throws MarketplaceException {
         if (this.position + 4 > this.input.length()) {
            throw MiniJson.invalid("Truncated JSON unicode escape");
         } else {
            int codePoint;
            try {
               codePoint = Integer.parseInt(this.input.substring(this.position, this.position + 4), 16);
            } catch (NumberFormatException exception) {
               throw MiniJson.invalid("Invalid JSON unicode escape");
            }

            this.position += 4;
            char value = (char) codePoint;
            if (Character.isHighSurrogate(value)) {
               if (this.position + 6 <= this.input.length()
                  && this.input.charAt(this.position) == '\\'
                  && this.input.charAt(this.position + 1) == 'u') {
                  int low;
                  try {
                     low = Integer.parseInt(this.input.substring(this.position + 2, this.position + 6), 16);
                  } catch (NumberFormatException exception) {
                     throw MiniJson.invalid("Invalid JSON unicode escape");
                  }

                  if (!Character.isLowSurrogate((char)low)) {
                     throw MiniJson.invalid("Unpaired high surrogate in JSON string");
                  }

                  this.position += 6;
                  result.appendCodePoint(Character.toCodePoint(value, (char)low));
               } else {
                  throw MiniJson.invalid("Unpaired high surrogate in JSON string");
               }
            } else if (Character.isLowSurrogate(value)) {
               throw MiniJson.invalid("Unpaired low surrogate in JSON string");
            } else {
               result.append(value);
            }
         }
      }

      /**
       * Only checks that the token starts at the cursor. A longer word such as truex is caught
       * later, as trailing data or a missing separator.
       */
      private Object literal(String token, Object value) throws MarketplaceException {
         if (!this.input.startsWith(token, this.position)) {
            throw MiniJson.invalid("Invalid JSON token");
         } else {
            this.position += token.length();
            return value;
         }
      }

      /**
       * Follows the JSON number grammar: an optional minus, then either a single 0 or a run of
       * digits, then an optional fraction and an optional exponent with an optional sign. For
       * -0.5e+2 the cursor passes every part and BigDecimal receives the exact text, so no
       * precision is lost.
       */
      private BigDecimal number() throws MarketplaceException {
         int start = this.position;
         if (this.consume('-') && this.finished()) {
            throw MiniJson.invalid("Invalid JSON number");
         } else {
            if (this.consume('0')) {
               // A zero followed by another digit, as in 012, is refused; 0.5 and 0e1 pass because
               // the next character is not a digit.
               if (!this.finished() && Character.isDigit(this.input.charAt(this.position))) {
                  throw MiniJson.invalid("Leading zero in JSON number");
               }
            } else {
               this.digits();
            }

            if (this.consume('.')) {
               this.digits();
            }

            if (!this.finished() && (this.input.charAt(this.position) == 'e' || this.input.charAt(this.position) == 'E')) {
               this.position++;
               if (!this.finished() && (this.input.charAt(this.position) == '+' || this.input.charAt(this.position) == '-')) {
                  this.position++;
               }

               this.digits();
            }

            if (start == this.position) {
               throw MiniJson.invalid("Invalid JSON value");
            } else {
               try {
                  return new BigDecimal(this.input.substring(start, this.position));
               } catch (NumberFormatException exception) {
                  throw MiniJson.invalid("Invalid JSON number");
               }
            }
         }
      }

      /**
       * Fails when no digit is found. This enforces that the integer part, the fraction and the
       * exponent each have at least one digit, so 1. and 1e are refused.
       */
      private void digits() throws MarketplaceException {
         int start = this.position;

         while (!this.finished() && Character.isDigit(this.input.charAt(this.position))) {
            this.position++;
         }

         if (start == this.position) {
            throw MiniJson.invalid("Invalid JSON number");
         }
      }

      /**
       * Like consume, but a missing character is a syntax error.
       */
      private void require(char expected) throws MarketplaceException {
         if (!this.consume(expected)) {
            throw MiniJson.invalid("Expected '" + expected + "' in JSON");
         }
      }

      /**
       * Advances only on a match, so callers can test for an optional character without losing
       * their place.
       */
      private boolean consume(char expected) {
         if (!this.finished() && this.input.charAt(this.position) == expected) {
            this.position++;
            return true;
         } else {
            return false;
         }
      }

      /**
       * Skips only the four whitespace characters that JSON allows; any other character stops it.
       */
      private void whitespace() {
         while (true) {
            if (!this.finished()) {
               char value = this.input.charAt(this.position);
               if (value == ' ' || value == '\t' || value == '\n' || value == '\r') {
                  this.position++;
                  continue;
               }
            }

            return;
         }
      }

      private boolean finished() {
         return this.position >= this.input.length();
      }
   }
}
