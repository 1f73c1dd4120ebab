package app.core;

/**
 * Declares no members beyond those of Card.
 */
public class LegacyContentLoader extends Card
{
}
