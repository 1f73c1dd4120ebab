package app.core;

/**
 * Declares no members beyond those of MessagePayload.
 */
public class LegacyContentLoader extends MessagePayload
{
}
