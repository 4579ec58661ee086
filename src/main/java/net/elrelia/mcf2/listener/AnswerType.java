/*
 * Package-private enum of five answer kinds, visible only within the listener package.
 */
package net.elrelia.mcf2.listener;

enum AnswerType
{
	ANSWER,
	NO_ANSWER,
	RETRY,
	FAULT,
	ONE_WAY
}
