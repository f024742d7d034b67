// Stand-in for the platform's metadata marker: anything with a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
