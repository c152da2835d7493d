package unnamed;

// The type of a step's validator.
public interface Checker {
}
