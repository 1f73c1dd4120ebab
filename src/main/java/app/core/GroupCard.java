package app.core;

/**
 * A group chat's card: it declares no members beyond those of Card.
 */
public class GroupCard extends Card
{
}
