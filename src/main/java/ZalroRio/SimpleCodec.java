/*
 * Declares a codec type that takes all of its behavior from BaseCodec unchanged.
 */
package ZalroRio;

class SimpleCodec extends BaseCodec
{
}
