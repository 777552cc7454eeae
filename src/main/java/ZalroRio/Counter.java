/*
 * Mutable tally that starts at one and rises by one on each increment call.
 */
package ZalroRio;

class Counter
{
	public int count = 1;

	public void increment()
	{
		count += 1;
	}

}
