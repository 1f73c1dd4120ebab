/*
 * A chat payload whose only content is the integer mCode.
 */
package app.core;

public class CodedBody extends ChatMessage.BasePayload {
  public int mCode;
}
