/*
 * Callback that receives a Vector result.
 */
package ZalroRio;

import java.util.Vector;

interface VectorConsumer
{
    public void accept(Vector result);
}
