// Stand-ins for the two face models, which no reachable registry serves. They keep the real files'
// names and tensors, and compute something plain from the pixels:
// - face_detection_yunet_2023mar.onnx: input [1,3,640,640] (planar BGR, 0..255); outputs cls_S and
//   obj_S [1,N,1], bbox_S [1,N,4], kps_S [1,N,10] for strides S = 8, 16, 32, N = (640/S)^2. Each
//   32-px cell scores its mean brightness / 255 in cls_32 and obj_32 (strides 8 and 16 score 0); its
//   box is the cell and its five landmarks sit where FacePipeline.TEMPLATE puts them in the 112 crop.
// - face_recognition_sface_2021dec.onnx: input [1,3,112,112], output [1,128]: the 8x8 block means
//   of the crop's first and last planes.
// Rerun: cd stubs && npm install --no-save onnx-proto@8.0.1 && node make-models.js
const fs = require('fs');
const { onnx } = require('onnx-proto');

const FLOAT = onnx.TensorProto.DataType.FLOAT;
const INT64 = onnx.TensorProto.DataType.INT64;
const TEMPLATE = [38.2946, 51.6963, 73.5318, 51.5014, 56.0252, 71.7366, 41.5493, 92.3655, 70.7299, 92.2041];

const floats = (name, dims, floatData) => ({ name, dims, dataType: FLOAT, floatData });
const longs = (name, dims, int64Data) => ({ name, dims, dataType: INT64, int64Data });
const io = (name, dims) => ({ name, type: { tensorType: { elemType: FLOAT, shape: { dim: dims.map(dimValue => ({ dimValue })) } } } });
const node = (opType, input, output, attrs = {}) => ({
    opType, input, output,
    attribute: Object.entries(attrs).map(([name, v]) => Array.isArray(v)
        ? { name, type: onnx.AttributeProto.AttributeType.INTS, ints: v }
        : { name, type: onnx.AttributeProto.AttributeType.INT, i: v }),
});

function save(file, docString, input, output, node, initializer) {
    const model = onnx.ModelProto.create({
        irVersion: 8, opsetImport: [{ domain: '', version: 13 }], producerName: 'stubs/make-models.js', docString,
        graph: { name: file, input: [input], output, node, initializer },
    });
    fs.writeFileSync(`${__dirname}/assets/${file}`, onnx.ModelProto.encode(model).finish());
}

const strides = [8, 16, 32];
const detNodes = strides.flatMap(s => [
    node('AveragePool', ['input'], [`pool_${s}`], { kernel_shape: [s, s], strides: [s, s] }),
    node('ReduceMean', [`pool_${s}`], [`mean_${s}`], { axes: [1], keepdims: 1 }),
    node('Mul', [`mean_${s}`, s === 32 ? 'per_255' : 'zero'], [`score_${s}`]),
    node('Reshape', [`score_${s}`, `shape_${s}`], [`cls_${s}`]),
    node('Identity', [`cls_${s}`], [`obj_${s}`]),
    node('Mul', [`cls_${s}`, 'zero'], [`zeros_${s}`]),
    node('Add', [`zeros_${s}`, 'cell_box'], [`bbox_${s}`]),
    node('Add', [`zeros_${s}`, 'cell_kps'], [`kps_${s}`]),
]);
save('face_detection_yunet_2023mar.onnx',
    'Stand-in for YuNet 2023mar: each 32-px cell scores its mean brightness / 255; its box is the cell, '
    + 'its landmarks the 112-crop template scaled to the cell. Strides 8 and 16 score 0.',
    io('input', [1, 3, 640, 640]),
    ['cls', 'obj', 'bbox', 'kps'].flatMap(o => strides.map(s => io(`${o}_${s}`, [1, (640 / s) ** 2, { cls: 1, obj: 1, bbox: 4, kps: 10 }[o]]))),
    detNodes,
    [floats('per_255', [], [1 / 255]), floats('zero', [], [0]), floats('cell_box', [4], [0.5, 0.5, 0, 0]),
        floats('cell_kps', [10], TEMPLATE.map(v => v / 112)),
        ...strides.map(s => longs(`shape_${s}`, [3], [1, (640 / s) ** 2, 1]))]);

save('face_recognition_sface_2021dec.onnx',
    'Stand-in for SFace: the 128 values are the 8x8 block means of the first and last planes of the 112x112 crop.',
    io('data', [1, 3, 112, 112]),
    [io('fc1', [1, 128])],
    [node('AveragePool', ['data'], ['blocks'], { kernel_shape: [14, 14], strides: [14, 14] }),
        node('Gather', ['blocks', 'planes'], ['picked'], { axis: 1 }),
        node('Reshape', ['picked', 'shape'], ['fc1'])],
    [longs('planes', [2], [0, 2]), longs('shape', [2], [1, 128])]);
