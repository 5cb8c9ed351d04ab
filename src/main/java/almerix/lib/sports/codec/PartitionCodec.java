/*
 * Converts partition keys between the protobuf form and the feed API form, in both directions. The
 * source string travels as an index into a string pool, so decode must get the same ordering of
 * strings that encode's StringPool assigned. Odd types are mapped case by case, while sport types
 * are matched by enum constant name.
 */
package almerix.lib.sports.codec;

import com.google.inject.Singleton;

import java.util.List;

import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.sports.protobuf.Sports;

@Singleton
public class PartitionCodec
{
    public PartitionKey decode(Sports.PartitionKey in, List<String> pool)
    {
        OddType oddType;
        // Any odd type other than the three listed, including a protobuf value added later, is
        // rejected rather than silently mapped.
        switch (in.getOddType()){
            case LIVE:
                oddType = OddType.LIVE;
                break;
            case TODAY:
                oddType = OddType.TODAY;
                break;
            case EARLY:
                oddType = OddType.EARLY;
                break;
            default:
                throw new IllegalArgumentException("Unknown odd type");
        }

        // Matching by name means both sport enums must keep identical constant names; valueOf
        // throws IllegalArgumentException on a name the API enum lacks.
        SportType sportType = SportType.valueOf(in.getSport().name());

        // The source field is a position in pool; for example source 3 yields pool.get(3), and an
        // index past the list's end throws.
        return new PartitionKey(pool.get(in.getSource()), oddType, sportType);
    }

    public Sports.PartitionKey encode(PartitionKey in, StringPool pool)
    {
        Sports.PartitionKey.Builder out = Sports.PartitionKey.newBuilder();
        // Stores the pool index of the source string instead of the string itself.
        out.setSource(pool.getIndexOf(in.source()));
        switch (in.oddType())
        {
            case LIVE:
                out.setOddType(Sports.OddType.LIVE);
                break;
            case TODAY:
                out.setOddType(Sports.OddType.TODAY);
                break;
            case EARLY:
                out.setOddType(Sports.OddType.EARLY);
                break;
            default:
                throw new IllegalArgumentException("Unknown odd type");
        }

        // Same name-based mapping as decode, in the other direction.
        out.setSport(Sports.SportType.valueOf(in.sportType().name()));

        return out.build();
    }
}
