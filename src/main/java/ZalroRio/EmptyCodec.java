/*
 * A codec that adds nothing of its own and behaves exactly as BaseCodec.
 */
package ZalroRio;

class EmptyCodec extends BaseCodec
{
}
