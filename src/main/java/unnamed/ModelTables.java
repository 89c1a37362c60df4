package unnamed;

/**
 * MODEL_KEYS gives, for a model family (bits 8 to 15 of a model id), the model its cars share:
 * family 4 holds the car parts and shares the wheel, model 1038.
 */
public interface ModelTables
{
    public static final int[] MODEL_KEYS = { -1, -1, -1, -1, 1038 };
}
