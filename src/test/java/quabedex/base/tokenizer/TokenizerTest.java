/*
 * Tokenizes single script lines and checks token types, values and texts, how brackets become
 * nested groups, and the static helpers on Token for matching, splitting and unwrapping arrays.
 * Types are compared as raw numbers through the types helper. Unbalanced quotes or brackets must
 * throw TokenizerException, whose message starts with the source label given to the Tokenizer.
 */
package quabedex.base.tokenizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TokenizerTest {

	private static Token[] tokenize(String p_line) {
		// The second argument is the label put in front of error messages; it is null here and
		// "test.q:3" in the last test.
		return new Tokenizer(p_line, null).tokenize();
	}

	private static int[] types(Token[] p_tokens) {
		int[] types = new int[p_tokens.length];
		for (int i = 0; i < p_tokens.length; i++)
			types[i] = p_tokens[i].getType();
		return types;
	}

	@Test
	void wordsStringsAndSigns() {
		Token[] tokens = tokenize("exportblacklist = \"black list.txt\"");
		// matches needs exactly these types and no more tokens; arrayHelpers sets it against
		// matchesPattern, which also accepts a longer array.
		assertTrue(Token.matches(tokens, 2, 8, 3));
		assertEquals("black list.txt", tokens[2].getValue());
		// Value and text agree for this plain string. In the next line the value has its escapes
		// resolved, while join gives back the source text.
		assertEquals("black list.txt", tokens[2].getText());

		tokens = tokenize("textelement q1.note = \"say \\\"hi\\\" \\\\ \" saved");
		assertArrayEquals(new int[] { 2, 2, 8, 3, 2 }, types(tokens));
		assertEquals("q1.note", tokens[1].getValue());
		assertEquals("say \"hi\" \\ ", tokens[3].getValue());
		assertEquals("textelement q1.note = \"say \\\"hi\\\" \\\\ \" saved", Token.join(tokens));

		// a minus stands alone only where a token starts
		tokens = tokenize("(-3) a-b 5 - 2");
		// "a-b" stays one token. In "(-3)" the minus is split from the 3 inside the group, and the
		// spaced minus in "5 - 2" stands alone.
		assertArrayEquals(new int[] { 4, 2, 2, 10, 2 }, types(tokens));
		assertArrayEquals(new int[] { 10, 2 }, types(((GroupToken) tokens[0]).getTokens()));
		assertEquals("a-b", tokens[1].getText());

		// Both null and a line of only whitespace give an empty array, not an exception.
		assertEquals(0, tokenize(null).length);
		assertEquals(0, tokenize(" \r\n").length);
	}

	@Test
	void bracketGroups() {
		Token[] tokens = tokenize("array codes[10]");
		assertTrue(Token.matches(tokens, 2, 2, 5));
		// The bracketed index becomes one GroupToken whose tokens hold its contents.
		Token[] inner = ((GroupToken) tokens[2]).getTokens();
		assertEquals("10", inner[0].getValue());

		tokens = tokenize("dictfilevar d = (\"dict.txt\", key)");
		Token[] args = ((GroupToken) tokens[3]).getTokens();
		assertArrayEquals(new int[] { 3, 7, 2 }, types(args));
		assertTrue(args[1].is(","));
		assertFalse(tokenize("\",\"")[0].is(","));
		// getTokens keeps the comma, getChildren drops it, giving three tokens but two children.
		// Only a bare comma passes is(","); a quoted comma does not.
		assertEquals(2, ((GroupToken) tokens[3]).getChildren().length);

		// opennumformat after compact: ten tokens, commas dropped
		tokens = Token.compact(tokenize("opennumformat agefmt = 1, 3, 0, 0, 0, 120, \"0 to 120\""));
		// The ten tokens are the keyword, the name, the equals sign and seven values, the last one
		// being the quoted label.
		assertEquals(10, tokens.length);
		assertEquals(3, tokens[9].getType());
	}

	@Test
	void actionBodiesHoldOneStatementPerLine() {
		Token[] tokens = tokenize("actionblock afterage = {\n  if (age eq 0) {set(flag, 1)} else {set(flag, 0)}\n  incquota(qv_female)\n}");
		assertTrue(Token.matches(tokens, 2, 2, 8, 6));
		Token[] body = ((GroupToken) tokens[3]).getTokens();
		// The brace body gives one group per line: the whole if/else line and the incquota call.
		assertArrayEquals(new int[] { 1, 1 }, types(body));
		Token[] ifStatement = ((GroupToken) body[0]).getTokens();
		// The if line holds if, its condition group, the then body, else and the else body.
		assertArrayEquals(new int[] { 2, 4, 6, 2, 6 }, types(ifStatement));
		Token[] thenBody = ((GroupToken) ifStatement[2]).getTokens();
		assertEquals("set(flag, 1)", thenBody[0].getText());

		GroupToken forBody = (GroupToken) tokenize("{for (i = 1 to 9) {print(i)}}")[0];
		Token[] forStatement = ((GroupToken) forBody.getTokens()[0]).getTokens();
		Token[] header = ((GroupToken) forStatement[1]).getTokens();
		// Inside the for header, "to" is an ordinary word between the two bounds.
		assertArrayEquals(new int[] { 2, 8, 2, 2, 2 }, types(header));
		assertTrue(header[3].is("to"));

		// html bodies: ";" also ends a statement; statements keep their commas, ( ) children drop them
		GroupToken html = (GroupToken) tokenize("html {setProperty(width, 80%); csslayout = \"wide\", 2}")[1];
		assertEquals("{setProperty(width, 80%); csslayout = \"wide\", 2}", html.getText());
		// getContent gives two statements, split at the semicolon. In the first, 80% counts as one
		// child, so its parentheses hold exactly two children.
		Token[] statements = html.getContent().toArray(new Token[0]);
		assertEquals(2, statements.length);
		Token[] setProperty = ((GroupToken) statements[0]).getChildren();
		assertEquals(2, ((GroupToken) setProperty[1]).getChildren().length);
		assertArrayEquals(new int[] { 2, 8, 3, 7, 2 }, types(((GroupToken) statements[1]).getChildren()));
	}

	@Test
	void arrayHelpers() {
		Token[] tokens = tokenize("setfilter f1 text \"Filter\" = age eq 1");
		// splitAt cuts at each token of the given type and leaves the separator out: four tokens
		// before the equals sign and three after. subArray from index 5 gives age eq 1.
		List<Token[]> parts = Token.splitAt(tokens, 8);
		assertEquals(2, parts.size());
		assertArrayEquals(new int[] { 2, 2, 2, 3 }, types(parts.get(0)));
		assertEquals(3, parts.get(1).length);
		assertArrayEquals(new int[] { 2, 2, 2 }, types(Token.subArray(tokens, 5)));

		assertTrue(Token.matchesPattern(tokenize("extensions = \"jpg png\" more"), 2, 8, 3));
		assertFalse(Token.matches(tokenize("extensions = \"jpg png\" more"), 2, 8, 3));

		// With or without parentheses the condition comes back without the keyword and without the
		// brackets, so callers need not care how the script wrote it.
		Token[] condition = Token.unwrap(tokenize("assert (age eq 1)"), 0);
		assertEquals("age eq 1", Token.join(condition));
		assertEquals("age eq 1", Token.join(Token.unwrap(tokenize("assert age eq 1"), 0)));

		Token[] name = Token.splitName("q1.a", '.');
		assertEquals("q1", name[0].getValue());
		assertEquals("a", name[1].getValue());

		// A GroupToken built from raw text splits it at whitespace; each address, with its colon
		// and slashes, stays one child.
		GroupToken line = new GroupToken("http://a.example/x http://b.example/y", null);
		assertEquals(2, line.getChildren().length);
	}

	@Test
	void unbalancedTextIsRejected() {
		assertThrows(TokenizerException.class, () -> tokenize("textelement t = \"open"));
		assertThrows(TokenizerException.class, () -> tokenize("block main = (s1"));
		assertThrows(TokenizerException.class, () -> tokenize("actionblock a = {set(x, 1)"));
		// "[1)]" closes a bracket with the wrong sign; the label given here must start the
		// message.
		TokenizerException e = assertThrows(TokenizerException.class, () -> new Tokenizer("array a[1)]", "test.q:3").tokenize());
		assertTrue(e.getMessage().startsWith("test.q:3: "));
	}
}
