package feedback.kit

/**
 * The snap targets currently within tolerance of the in-progress box: the
 * vertical and horizontal guide lines and the boxes they came from.
 */
public data class ActiveGuides(
    val verticals: List<Double> = emptyList(),
    val horizontals: List<Double> = emptyList(),
    val boxes: List<UiSnapBox> = emptyList(),
)
