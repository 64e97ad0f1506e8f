/*
 * Two commit kinds to choose between, PERSIST and MERGE.
 */
package de.jalvivan.q.translation.controller;

public enum COMMITTYPE {
	PERSIST, MERGE;
}
